/*
 * Describes one icon filter as a color, weapon and move type code, any of which may be null. It
 * turns the codes above zero into a parenthesised SQL condition. equals and hashCode compare all
 * three fields, treating null as a value of its own.
 */
package net.torriria.fehtools;

public class Icon{
    public Integer colorType   = null;
    public Integer weaponType  = null;
    public Integer moveType    = null;

    //デフォルトコンストラクタでnullのIconインスタンスを生成
    public Icon(){}

    public Icon(Integer colorTypeEx, Integer weaponTypeEx, Integer moveTypeEx){
        colorType  = colorTypeEx;
        weaponType = weaponTypeEx;
        moveType   = moveTypeEx;
    }

    /**
     * Example: Icon(1, 0, 2) gives "(type = 1 AND move_type = 2)". With no code above zero, the
     * result is an empty string.
     */
    public String createSqlWherePhrase(){
        StringBuilder sql = new StringBuilder();

        StringBuilder wherePhrase = new StringBuilder();
        if(isValid(colorType)){
            wherePhrase.append("type = ");
            wherePhrase.append(colorType.toString());
        }
        if(isValid(weaponType)){
            // AND is inserted only after an earlier clause has been written.
            if(wherePhrase.toString() != null && wherePhrase.toString().length() > 0){
                wherePhrase.append(" AND ");
            }
            wherePhrase.append("weapon_type = ");
            wherePhrase.append(weaponType.toString());
        }
        if(isValid(moveType)){
            if(wherePhrase.toString() != null && wherePhrase.toString().length() > 0){
                wherePhrase.append(" AND ");
            }
            wherePhrase.append("move_type = ");
            wherePhrase.append(moveType.toString());
        }

        String innerSql = wherePhrase.toString();
        if(innerSql != null && innerSql.equals("") == false){
            sql.append(String.format("(%s)", innerSql));
        }

        return sql.toString();

    }

    private boolean isValid(Integer type){
        // Zero counts as no filter, matching the 0 default that the filter buttons read from their
        // attributes.
        return (type != null && type > 0);
    }

    @Override
    public String toString() {
        return "Icon{" +
                "colorType=" + colorType +
                ", weaponType=" + weaponType +
                ", moveType=" + moveType +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Icon icon = (Icon) o;

        if (colorType != null ? !colorType.equals(icon.colorType) : icon.colorType != null)
            return false;
        if (weaponType != null ? !weaponType.equals(icon.weaponType) : icon.weaponType != null)
            return false;
        return moveType != null ? moveType.equals(icon.moveType) : icon.moveType == null;

    }

    @Override
    public int hashCode() {
        int result = colorType != null ? colorType.hashCode() : 0;
        // Mixes the fields with multiplier 31 in the same order that equals compares them, with
        // null counting as 0.
        result = 31 * result + (weaponType != null ? weaponType.hashCode() : 0);
        result = 31 * result + (moveType != null ? moveType.hashCode() : 0);
        return result;
    }
}
