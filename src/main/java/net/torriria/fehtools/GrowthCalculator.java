/*
 * Estimates level-40 stats from level-1 stats, a growth value per stat and a rarity.
 * calcStatusAtLevel40 calls calcStatus three times. Each call adds the table gain for the rarity
 * and growth value, then an offset from getPlusValue. At rarity 5, that offset widens by one for
 * the growth values listed in goodGrowth or badGrowth.
 */
package net.torriria.fehtools;

public class GrowthCalculator {
    private enum OptionKind{
        MIN,
        BASE,
        MAX,
    }

    /**
     * The row is rarity minus one and the column is the growth value, 0 to 13. The rows for rarity
     * 1 and 2 are empty, so only rarity 3 to 5 can be looked up.
     */
    private static final int[][] growthMap = {
            {},   // 1
            {},   // 2
            {7, 9 , 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31, 33}, // 3
            {8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 31, 33, 35}, // 4
            {8, 10, 13, 15, 17, 19, 22, 24, 26, 28, 30, 33, 35, 37}, // 5
    };

    // 星5で個体値の上振れ幅が大きくなる成長値
    private static final int[] goodGrowth = {
        1,
        5,
        10,
    };

    // 星5で個体値の下振れ幅が大きくなる成長値
    private static final int[] badGrowth = {
        2,
        6,
        11,
    };

    /**
     * Both this and isBad return false below rarity 5, whatever the growth value.
     */
    public static boolean isGood(int growthStatus, int rarity){
        boolean result = false;
        if(rarity >= 5) {
            for (int i = 0; i < goodGrowth.length; i++) {
                if (goodGrowth[i] == growthStatus) {
                    return true;
                }
            }
        }
        return result;
    }

    public static boolean isBad(int growthStatus, int rarity){
        boolean result = false;
        if(rarity >= 5) {
            for (int i = 0; i < badGrowth.length; i++) {
                if (badGrowth[i] == growthStatus) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * MIN gives -3, or -4 when isBad holds; MAX gives +3, or +4 when isGood holds; BASE gives 0.
     */
    private static int getPlusValue(OptionKind option, int growthStatusValue, int rarity){
        int plus;
        switch (option) {
            case MIN:
                if (isBad(growthStatusValue, rarity)) {
                    plus = -4;
                } else {
                    plus = -3;
                }
                break;
            case MAX:
                if (isGood(growthStatusValue, rarity)) {
                    plus = 4;
                } else {
                    plus = 3;
                }
                break;
            default:
                plus = 0;
                break;
        }
        return plus;
    }

    private static Status calcStatus(Status growthStatus, int rarity, Status level1, OptionKind option){
        // Rarity must be 3 to 5 here. Each Status field below is unboxed, so a null one throws
        // NullPointerException.
        int[] useGrowthMap = growthMap[rarity - 1];
        Status status = new Status();
        // Example at rarity 5: hp 16 with growth 5 gives 16 + 19 = 35 for BASE. MAX gives 39,
        // since 5 is in goodGrowth, and MIN gives 32.
        status.hp   = level1.hp.intValue() + useGrowthMap[growthStatus.hp.intValue()] + getPlusValue(option, growthStatus.hp, rarity);
        status.atk = level1.atk.intValue() + useGrowthMap[growthStatus.atk.intValue()] + getPlusValue(option, growthStatus.atk, rarity);
        status.spd = level1.spd.intValue() + useGrowthMap[growthStatus.spd.intValue()] + getPlusValue(option, growthStatus.spd, rarity);
        status.def = level1.def.intValue() + useGrowthMap[growthStatus.def.intValue()] + getPlusValue(option, growthStatus.def, rarity);
        status.res = level1.res.intValue() + useGrowthMap[growthStatus.res.intValue()] + getPlusValue(option, growthStatus.res, rarity);
        return status;
    }

    public static StatusContainerEx calcStatusAtLevel40(Status growthStatus, int rarity, Status level1){
        StatusContainerEx result = new StatusContainerEx();
        result.min  = calcStatus(growthStatus, rarity, level1, OptionKind.MIN);
        result.base = calcStatus(growthStatus, rarity, level1, OptionKind.BASE);
        result.max  = calcStatus(growthStatus, rarity, level1, OptionKind.MAX);
        return result;
    }
}
