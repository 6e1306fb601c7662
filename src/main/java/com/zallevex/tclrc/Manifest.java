/*
 * Holds the C2D message permission name, prefixed with the application id.
 */
package com.zallevex.tclrc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zallevex.hitachirc.permission.C2D_MESSAGE";
    }
}
