/*
 * Holds one fixed build state as a static constant, set to RELEASE.
 */
package net.torriria.fehtools;

/**
 * リリースステートを管理するクラス。
 */
public class ReleaseStateManager {
    public static enum STATE { DEVELOP, RELEASE };
    public static final STATE state = STATE.RELEASE;

}
