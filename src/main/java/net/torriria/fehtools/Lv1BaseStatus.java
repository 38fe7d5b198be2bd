/*
 * Adds four nullable weapon values, weaponAtk to weaponRes, to the fields of Status.
 */
package net.torriria.fehtools;

public class Lv1BaseStatus extends Status {
    public Integer weaponAtk = null;
    public Integer weaponSpd = null;
    public Integer weaponDef = null;
    public Integer weaponRes = null;
}
