/*
 * Plain nullable record of a character's id, name, rarity and isOnlyBase value.
 */
package net.torriria.fehtools;

public class Character{
    public Integer     id = null;
    public String      name = null;
    public Integer     rarity = null;
    public Integer     isOnlyBase = null;
}
