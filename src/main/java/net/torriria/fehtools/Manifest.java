/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package net.torriria.fehtools;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.torriria.fehtools.permission.C2D_MESSAGE";
    }
}
