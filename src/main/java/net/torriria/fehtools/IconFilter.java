/*
 * Holds three lists of type codes, for color, weapon and move, each starting empty. count returns
 * their combined size, so 0 means all three are empty.
 */
package net.torriria.fehtools;

import java.util.ArrayList;
import java.util.List;

public class IconFilter {
    public List<Integer> colorTypeList  = new ArrayList<>();
    public List<Integer> weaponTypeList = new ArrayList<>();
    public List<Integer> moveTypeList   = new ArrayList<>();

    public int count(){
        int cnt = 0;
        cnt += colorTypeList.size();
        cnt += weaponTypeList.size();
        cnt += moveTypeList.size();
        return cnt;
    }

    public String createSqlWherePhrase(){
        StringBuilder sql = new StringBuilder();

        return sql.toString();
    }
}
