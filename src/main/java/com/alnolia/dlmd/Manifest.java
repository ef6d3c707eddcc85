/*
 * Exposes the package's custom C2D_MESSAGE permission name as a string constant.
 */
package com.alnolia.dlmd;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.alnolia.dlmd.permission.C2D_MESSAGE";
    }
}
