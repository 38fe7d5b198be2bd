/*
 * Computes combat damage from attack and defence, and inverts that to find the least attack that
 * reaches a wanted damage. calculateDamage applies its steps in a fixed order, flooring after each
 * multiply. calculateAttack calls it repeatedly, searching upward from zero attack.
 */
package net.torriria.fehtools;

public class DamageCalculator {
    public enum Advantage {
        Normal,
        Good,
        Bad,
    }

    /**
     * Example: atk 40, def 20, Good, not adept, critical. 40 becomes 60, the bonus is
     * floor(60*0.2)=12, and 72-20 gives 52. Defensive terrain would subtract floor(20*1.3)=26
     * instead, giving 46. Normal advantage leaves the bonus at 0.
     */
    public static int calculateDamage(int atk, int defence, Advantage advantage, boolean isTriangleAdept, boolean isStaff, boolean isCritical, boolean isDefensiveTerrain){
        //クリティカルの場合、攻撃側が1.5倍される。
        int atkDamage = atk;
        if(isCritical == true){
            atkDamage = floor(atkDamage, 1.5);
        }

        int addDamage = 0;
        switch (advantage){
            case Good:
                //切り捨て処理あり
                if(isTriangleAdept == true){
                    addDamage += floor(atkDamage, 0.4);
                } else {
                    addDamage += floor(atkDamage, 0.2);
                }
                break;
            case Bad:
                //切り捨て処理あり
                if(isTriangleAdept == true){
                    addDamage -= floor(atkDamage, 0.4);
                } else {
                    addDamage -= floor(atkDamage, 0.2);
                }
                break;
        }

        int damage = atkDamage + addDamage;
        if(isDefensiveTerrain) {
            damage -= floor(defence, 1.3);
        } else {
            damage -= defence;
        }
        //杖の場合、倍率0.5をかけ、切り捨て
        if(isStaff){
            damage = floor(damage, 0.5);
        }

        //マイナスはいらないので、０に丸める
        if(damage < 0){
            damage = 0;
        }
        return damage;
    }

    /** 逆算
     *
     * @param requestDamage 要したダメージ
     * @param defence 対象の防御パラメータ
     * @param advantage 相性
     * @param isTriangleAdept 三すくみ強化の場合 true
     * @param isStaff 杖武器の場合 true
     * @param isCritical クリティカルした場合 true
     * @param isDefensiveTerrain 対象が防御地形に乗っている場合 true
     * @return 要したダメージを与えるのに必要な最小の攻撃力
     * @throws Exception 攻撃力200までで要したダメージに届かない場合
     */
    public static int calculateAttack(int requestDamage, int defence, Advantage advantage, boolean isTriangleAdept, boolean isStaff, boolean isCritical, boolean isDefensiveTerrain) throws Exception {
        // The first hit is the minimum because damage never falls as atk rises. A requestDamage of
        // 0 or less returns 0 at once.
        for(int atk = 0; atk <= 200; atk++){
            int damage =  calculateDamage(atk, defence, advantage, isTriangleAdept, isStaff, isCritical, isDefensiveTerrain);
            if(damage >= requestDamage){
                return atk;
            }
        }
        throw new Exception("Exception of calculateAttack. Request damage need to over 200 attack power.");
    }

    private static int floor(int num, double coefficient){
        // Rounds toward negative infinity, so a negative product such as -1.5 becomes -2.
        return (int) Math.floor(num * coefficient);
    }
}
