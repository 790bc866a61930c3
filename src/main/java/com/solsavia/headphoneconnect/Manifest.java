/*
 * Exposes the app's single custom permission name as a string constant.
 */
package com.solsavia.headphoneconnect;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.solsavia.headphoneconnect.permission.C2D_MESSAGE";
    }
}
