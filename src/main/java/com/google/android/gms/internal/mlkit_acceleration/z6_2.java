/*
 * Both constructors hand a7_2.zzb to the g3_2 superclass constructor.
 */
package com.google.android.gms.internal.mlkit_acceleration;

public final class z6_2 extends g3_2 implements s4_2 {
    private z6_2() {
        super(a7_2.zzb);
    }

    z6_2(y6_2 ignored) {
        super(a7_2.zzb);
    }
}
