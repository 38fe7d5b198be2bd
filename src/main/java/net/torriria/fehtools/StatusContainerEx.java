/*
 * Holds min, base and max Status values. makeLevel1StatusContainer keeps the given base object and
 * builds new min and max objects one below and one above it in all five stats, so hp 17 gives 16
 * and 18; every base field must be non-null.
 */
package net.torriria.fehtools;

/**
 * StatusContainerEx.
 */
public class StatusContainerEx {
	public Status min = null;
	public Status base = null;
	public Status max = null;

	/**
	 * @param base 基準となる素のステータスデータ
	 * @return min-baceが -1 base-maxが +1 のステータスコンテナ
	 */
	static public StatusContainerEx makeLevel1StatusContainer(Status base) {
		StatusContainerEx result = new StatusContainerEx();

		result.base = base;

		result.min = new Status();
		result.min.hp = base.hp - 1;
		result.min.atk = base.atk - 1;
		result.min.spd = base.spd - 1;
		result.min.def = base.def - 1;
		result.min.res = base.res - 1;

		result.max = new Status();
		result.max.hp = base.hp + 1;
		result.max.atk = base.atk + 1;
		result.max.spd = base.spd + 1;
		result.max.def = base.def + 1;
		result.max.res = base.res + 1;

		return result;
	}
}
