/*
 * Pins down the rules that the window's pages rest on, with no Android involved. It covers
 * DamageCalculator's forward damage and its reverse search for attack, GrowthCalculator's level-40
 * table with the five-star widening for good and bad growths, and the SQL WHERE text that Icon and
 * IconFilterEx build. IconFilterEx is a process-wide singleton, so its test clears it before and
 * after use to leave no icons behind for other tests.
 */
package net.torriria.fehtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.torriria.fehtools.DamageCalculator.Advantage;

import org.junit.Test;

/**
 * The rules that the status calculator, the damage page and the icon filter rest on.
 */
public class CalculatorRulesTest {

    /**
     * Keeps each assertion on one line. The flags follow calculateDamage's order: adept, staff,
     * critical, terrain.
     */
    private static int damage(int atk, int def, Advantage advantage, boolean adept, boolean staff, boolean critical, boolean terrain) {
        return DamageCalculator.calculateDamage(atk, def, advantage, adept, staff, critical, terrain);
    }

    @Test
    public void damageAppliesCriticalTriangleTerrainStaffAndClampInOrder() {
        // Critical first (25 -> 37), then the adept bonus on the boosted attack (+14): 51.
        assertEquals(51, damage(25, 0, Advantage.Good, true, false, true, false));
        // Good advantage adds a fifth of the attack here: 30 + 6 - 10 = 26. Bad subtracts the same
        // amount, and adept doubles the shift to 12.
        assertEquals(30 + 6 - 10, damage(30, 10, Advantage.Good, false, false, false, false));
        assertEquals(30 - 6 - 10, damage(30, 10, Advantage.Bad, false, false, false, false));
        assertEquals(30 - 12 - 10, damage(30, 10, Advantage.Bad, true, false, false, false));
        // Defensive terrain: defence 17 counts as 22.
        assertEquals(40 - 22, damage(40, 17, Advantage.Normal, false, false, false, true));
        // The staff halves what is left after defence: 25 -> 12.
        assertEquals(12, damage(35, 10, Advantage.Normal, false, true, false, false));
        // Defence above attack gives 0, not a negative number.
        assertEquals(0, damage(10, 30, Advantage.Normal, false, false, false, false));
    }

    @Test
    public void reverseCalculationFindsTheLeastAttackUpTo200() throws Exception {
        // Traced forward: 30 becomes 45 after the critical, Good adds 9 to reach 54, and defence
        // 10 leaves 44.
        assertEquals(30, DamageCalculator.calculateAttack(44, 10, Advantage.Good, false, false, true, false));
        // Zero damage is reached with zero attack, so the search starts at 0.
        assertEquals(0, DamageCalculator.calculateAttack(0, 10, Advantage.Normal, false, false, false, false));
        // 190 damage against defence 10 needs exactly 200, the top of the range. 191 would need
        // 201, so the call throws.
        assertEquals(200, DamageCalculator.calculateAttack(190, 10, Advantage.Normal, false, false, false, false));
        try {
            DamageCalculator.calculateAttack(191, 10, Advantage.Normal, false, false, false, false);
            fail("over 200 attack would be needed");
        } catch (Exception expected) {
            // the damage page shows its error text
        }
    }

    /**
     * Builds a Status field by field from the five values given.
     */
    private static Status status(int hp, int atk, int spd, int def, int res) {
        Status status = new Status();
        status.hp = hp;
        status.atk = atk;
        status.spd = spd;
        status.def = def;
        status.res = res;
        return status;
    }

    @Test
    public void growthTableRowsFollowTheRarity() {
        // With level-1 stats of 0, each result is the table entry itself. Several growth values
        // are chosen so that one call covers several entries.
        Status growth = status(0, 3, 13, 11, 4);
        Status level1 = status(0, 0, 0, 0, 0);
        Status r3 = GrowthCalculator.calcStatusAtLevel40(growth, 3, level1).base;
        Status r4 = GrowthCalculator.calcStatusAtLevel40(growth, 4, level1).base;
        Status r5 = GrowthCalculator.calcStatusAtLevel40(growth, 5, status(20, 20, 0, 0, 0)).base;
        // Reading the rows: growth 0 gives 7, 8, 8 at rarities 3, 4, 5; growth 3 gives 13, 14, 15;
        // growth 13 gives 33, 35, 37. At five stars, hp and atk add these to the level-1 value 20.
        assertEquals("7 13 33 29 15", r3.hp + " " + r3.atk + " " + r3.spd + " " + r3.def + " " + r3.res);
        assertEquals("8 14 35 31 16", r4.hp + " " + r4.atk + " " + r4.spd + " " + r4.def + " " + r4.res);
        assertEquals("28 35 37 33 17", r5.hp + " " + r5.atk + " " + r5.spd + " " + r5.def + " " + r5.res);
    }

    @Test
    public void goodAndBadGrowthsWidenTheRangeAtFiveStarsOnly() {
        // Growth values 1, 5 and 10 count as good, and 2, 6 and 11 as bad, but only at five stars.
        // At four stars neither check is true.
        for (int good : new int[]{1, 5, 10}) {
            assertTrue(GrowthCalculator.isGood(good, 5));
            assertFalse(GrowthCalculator.isGood(good, 4));
            assertFalse(GrowthCalculator.isBad(good, 5));
        }
        for (int bad : new int[]{2, 6, 11}) {
            assertTrue(GrowthCalculator.isBad(bad, 5));
            assertFalse(GrowthCalculator.isBad(bad, 4));
        }
        // A growth of 3 is neither good nor bad, so its range is not widened.
        assertFalse(GrowthCalculator.isGood(3, 5) || GrowthCalculator.isBad(3, 5));

        // hp growth 5 (good), atk 6 (bad), spd 3 (neither); level 1 stats 20.
        StatusContainerEx r5 = GrowthCalculator.calcStatusAtLevel40(status(5, 6, 3, 3, 3), 5, status(20, 20, 20, 20, 20));
        // hp growth 5 is good: base 19, max +4 and min -3. atk growth 6 is bad: base 22, min -4
        // and max +3. spd growth 3 keeps the plain -3.
        assertEquals(20 + 19 + 4, (int) r5.max.hp);
        assertEquals(20 + 19 - 3, (int) r5.min.hp);
        assertEquals(20 + 22 - 4, (int) r5.min.atk);
        assertEquals(20 + 22 + 3, (int) r5.max.atk);
        assertEquals(20 + 15 - 3, (int) r5.min.spd);
        // At four stars the widening is gone: the spread is +3 and -3 around the four-star base.
        StatusContainerEx r4 = GrowthCalculator.calcStatusAtLevel40(status(5, 6, 3, 3, 3), 4, status(20, 20, 20, 20, 20));
        assertEquals(20 + 18 + 3, (int) r4.max.hp);
        assertEquals(20 + 20 - 3, (int) r4.min.atk);
    }

    @Test
    public void iconWherePhrasesJoinSetFieldsWithAndAndIconsWithOr() {
        // Fields that are 0 or null are left out of the phrase, and an icon with none set gives an
        // empty string.
        assertEquals("(type = 1 AND weapon_type = 2 AND move_type = 3)", new Icon(1, 2, 3).createSqlWherePhrase());
        assertEquals("(weapon_type = 7)", new Icon(0, 7, 0).createSqlWherePhrase());
        assertEquals("(type = 4 AND move_type = 2)", new Icon(4, null, 2).createSqlWherePhrase());
        assertEquals("", new Icon().createSqlWherePhrase());

        IconFilterEx filter = IconFilterEx.getInstance();
        filter.clear();
        assertEquals("", filter.createSqlWherePhrase());
        // One icon gives a leading " WHERE " and its group. Each further icon is joined with OR,
        // in insertion order.
        filter.iconList.add(new Icon(1, 1, 0));
        assertEquals(" WHERE (type = 1 AND weapon_type = 1)", filter.createSqlWherePhrase());
        filter.iconList.add(new Icon(4, 7, 0));
        filter.iconList.add(new Icon(2, 4, 0));
        assertEquals(" WHERE (type = 1 AND weapon_type = 1) OR (type = 4 AND weapon_type = 7) OR (type = 2 AND weapon_type = 4)",
                filter.createSqlWherePhrase());
        // Removing a freshly built equal Icon takes out the stored one, so the list is matched by
        // value: three entries become two.
        filter.iconList.remove(new Icon(4, 7, 0));
        assertEquals(2, filter.count());
        filter.clear();
    }
}
