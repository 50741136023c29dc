/*
 * Exposes a single messaging permission name as a compile-time constant.
 */
package com.commonsware.cwac.sacklist.demo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.brateto.joinin.permission.C2D_MESSAGE";
    }
}
