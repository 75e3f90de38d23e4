/*
 * Enumerates four types, each fixed to an integer code from 0 to 3, which zza returns through the
 * o1_2 interface.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

public enum ng implements o1_2 {
    TYPE_UNKNOWN(0),
    TYPE_THIN(1),
    TYPE_THICK(2),
    TYPE_GMV(3);

    private final int a;

    /**
     * Each constant's code is set once here, so the code does not depend on the constant's
     * ordinal.
     */
    ng(int value) {
        this.a = value;
    }

    @Override
    public final int zza() {
        return a;
    }
}
