/*
 * Groups three nullable Character values, min, base and max, all null when created; toString
 * prints them as StatusContainer{min=..., base=..., max=...}.
 */
package net.torriria.fehtools;

/**
 * Status container
 * 素のステータステーブル参照時にヒットするデータあり・なしやデータ単体ではなく、データ参照時に返すコンテナ
 */
public class StatusContainer {

	/** 最低限度 */
	public Character min = null;
	/** 基準 */
	public Character base = null;
	/** 最高限度 */
	public Character max = null;

	public StatusContainer() {
		// do nothing.
	}

	@Override
		public String toString() {
		return "StatusContainer{" +
				"min=" + min +
				", base=" + base +
				", max=" + max +
				'}';
	}
}
