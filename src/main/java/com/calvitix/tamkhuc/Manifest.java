/*
 * Declares the permission name string used for C2D messages.
 */
package com.calvitix.tamkhuc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.calvitix.tamkhuc.permission.C2D_MESSAGE";
    }
}
