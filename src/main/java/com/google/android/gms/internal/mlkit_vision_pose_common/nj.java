/*
 * Immutable value built from an hj builder. It holds one ij, two kj, one g0_2 and one lj, and each
 * of them may be null. The constructor copies the five parts once, and each getter returns one of
 * them unchanged. equals and hashCode use all five fields through Objects.equal and
 * Objects.hashCode. Two instances with matching parts, including matching nulls, are therefore
 * equal and hash alike.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import androidx.annotation.Nullable;
import com.google.android.gms.common.internal.Objects;

public final class nj {
    private final ij a;
    private final kj b;
    private final kj c;
    private final g0_2 d;
    private final lj e;

    /**
     * The mj parameter is not read. The builder's values are taken only here, so later changes to
     * the builder do not reach this object.
     */
    nj(hj builder, mj unused) {
        this.a = hj.g(builder);
        // Field b takes hj.i and field c takes hj.h. As a result d() returns the i value and c()
        // returns the h value.
        this.b = hj.i(builder);
        this.c = hj.h(builder);
        this.d = hj.a(builder);
        this.e = hj.j(builder);
    }

    /**
     * The q1_2 numbers follow the field order a to e, not the getter letters: b() is 1, d() is 2,
     * c() is 3, a() is 4, e() is 5.
     */
    @Nullable
    @q1_2(zza = 4)
    public final g0_2 a() {
        return this.d;
    }

    @Nullable
    @q1_2(zza = 1)
    public final ij b() {
        return this.a;
    }

    @Nullable
    @q1_2(zza = 3)
    public final kj c() {
        return this.c;
    }

    @Nullable
    @q1_2(zza = 2)
    public final kj d() {
        return this.b;
    }

    @Nullable
    @q1_2(zza = 5)
    public final lj e() {
        return this.e;
    }

    @Override
    public final boolean equals(@Nullable Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof nj)) {
            return false;
        }
        // The instanceof check above guarantees this cast succeeds.
        nj thatDetectedObject = (nj) that;
        return Objects.equal(this.a, thatDetectedObject.a) && Objects.equal(this.b, thatDetectedObject.b) && Objects.equal(this.c, thatDetectedObject.c) && Objects.equal(this.d, thatDetectedObject.d) && Objects.equal(this.e, thatDetectedObject.e);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.a, this.b, this.c, this.d, this.e);
    }
}
