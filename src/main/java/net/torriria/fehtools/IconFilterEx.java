/*
 * Process-wide list of Icon filters, created on the first getInstance call and shared by every
 * caller. createSqlWherePhrase joins each Icon's condition with OR after a WHERE keyword, so an
 * empty list yields an empty string.
 */
package net.torriria.fehtools;

import java.util.ArrayList;
import java.util.List;

public class IconFilterEx {

    private static IconFilterEx instance = null;

    public List<Icon> iconList = null;

    private IconFilterEx(){
        iconList = new ArrayList<>();
    }

    public static IconFilterEx getInstance(){
        if(instance == null){
            instance = new IconFilterEx();
        }
        return instance;
    }

    public void clear(){
        iconList.clear();
    }

    public int count(){
        return (iconList == null ? 0 : iconList.size());
    }

    public String createSqlWherePhrase(){
        StringBuilder sql = new StringBuilder();

        if(iconList.size() > 0){
            // Example: one icon with only color code 1 and one with only weapon code 3 give "
            // WHERE (type = 1) OR (weapon_type = 3)".
            sql.append(" WHERE ");
        }
        for(int i = 0; i < iconList.size(); i++){
            String iconWherePhrase = iconList.get(i).createSqlWherePhrase();
            sql.append(iconWherePhrase);
            if(i < iconList.size() - 1){
                sql.append(" OR ");
            }
        }
        return sql.toString();
    }
}
