/*
 * Subclass of e2_2 whose only constructor passes a Throwable to the superclass.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

public final class a2_2 extends e2_2 {
    public a2_2(Throwable th) {
        super(th);
    }
}
