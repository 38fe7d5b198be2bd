/*
 * Holds five nullable stat values, all null in a new instance.
 */
package net.torriria.fehtools;

/**
 * Status.
 * 素の状態を管理する
 */
public class Status {
	public Integer hp = null;
	public Integer atk = null;
	public Integer spd = null;
	public Integer def = null;
	public Integer res = null;

	public Status() {
		// do nothing.
	}
}
