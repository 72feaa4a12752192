/*
 * Holds the package's permission name as a compile-time String constant.
 */
package com.norbero.bvcloud;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.norbero.bvcloud.permission.C2D_MESSAGE";
    }
}
