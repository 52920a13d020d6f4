/*
 * Holds the string name of the package's C2D_MESSAGE permission.
 */
package lv.tele2.manazz;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="lv.tele2.manazz.permission.C2D_MESSAGE";
    }
}
