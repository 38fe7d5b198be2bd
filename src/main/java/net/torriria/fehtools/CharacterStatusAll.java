/*
 * Bundles a Character, an isSkill flag, four weapon stat values and the level-1 and level-40
 * StatusContainerEx results for one character.
 */
package net.torriria.fehtools;

public class CharacterStatusAll {
    public Character character = null;
    public Integer isSkill       = null;
    public Integer weaponAtk    = null;
    public Integer weaponSpd    = null;
    public Integer weaponDef    = null;
    public Integer weaponRes    = null;
    public StatusContainerEx level1  = null;
    public StatusContainerEx level40 = null;

    public CharacterStatusAll(){
        this.character = new Character();
        this.isSkill       = 0;

        // Weapon values stay null rather than 0, so an unset value differs from a zero value; the
        // nested objects start empty but non-null.
        this.weaponAtk    = null;
        this.weaponSpd    = null;
        this.weaponDef    = null;
        this.weaponRes    = null;

        this.level1  = new StatusContainerEx();
        this.level40 = new StatusContainerEx();
    }
}
