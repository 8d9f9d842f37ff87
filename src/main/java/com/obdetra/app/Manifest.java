/*
 * Holds the app's custom permission name as a constant string.
 */
package com.obdetra.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obdetra.app.permission.C2D_MESSAGE";
    }
}
