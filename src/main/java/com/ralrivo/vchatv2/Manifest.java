/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.ralrivo.vchatv2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralrivo.vchatv2.permission.C2D_MESSAGE";
    }
}
