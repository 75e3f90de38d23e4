/*
 * Holds ten final fields copied once from an xl builder; each getter returns one field as is and
 * may return null. The @q1_2 zza values on the getters are 1, 3, 4, 5 and 7 to 12, skipping 2 and
 * 6.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import androidx.annotation.Nullable;

public final class am {
    private final fl a;
    private final il b;
    private final ul c;
    private final rl d;
    private final yl e;
    private final g0_2 f;
    private final vl g;
    private final lm h;
    private final Long i;
    private final Integer j;

    /**
     * The second argument is not read. Each xl accessor fills one field; for example, xl.q gives e
     * and xl.s gives h.
     */
    am(xl builder, zl ignored) {
        this.a = xl.b(builder);
        this.b = xl.c(builder);
        this.c = xl.e(builder);
        this.d = xl.d(builder);
        this.e = xl.q(builder);
        this.f = xl.a(builder);
        this.g = xl.f(builder);
        this.h = xl.s(builder);
        this.i = xl.u(builder);
        this.j = xl.t(builder);
    }

    @Nullable
    @q1_2(zza = 8)
    public final g0_2 a() {
        return this.f;
    }

    @Nullable
    @q1_2(zza = 1)
    public final fl b() {
        return this.a;
    }

    @Nullable
    @q1_2(zza = 3)
    public final il c() {
        return this.b;
    }

    @Nullable
    @q1_2(zza = 5)
    public final rl d() {
        return this.d;
    }

    @Nullable
    @q1_2(zza = 4)
    public final ul e() {
        return this.c;
    }

    @Nullable
    @q1_2(zza = 9)
    public final vl f() {
        return this.g;
    }

    @Nullable
    @q1_2(zza = 7)
    public final yl g() {
        return this.e;
    }

    @Nullable
    @q1_2(zza = 10)
    public final lm h() {
        return this.h;
    }

    /**
     * Getter i returns field j (zza 12), while getter j returns field i (zza 11).
     */
    @Nullable
    @q1_2(zza = 12)
    public final Integer i() {
        return this.j;
    }

    @Nullable
    @q1_2(zza = 11)
    public final Long j() {
        return this.i;
    }
}
