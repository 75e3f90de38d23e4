/*
 * Chained builder for six optional Long values. Each setter stores its argument with the sign bit
 * cleared and returns the same instance, so calls can be chained. g hands the builder itself to a
 * new pf, and the static accessors h to m let other code read the stored values. A value that was
 * never set stays null.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

public final class nf {

    private Long a;
    private Long b;
    private Long c;
    private Long d;
    private Long e;
    private Long f;

    /**
     * The accessors pair with the setters by field, not by letter: h reads what a sets, i reads b,
     * j reads c, k reads d, l reads e, and m reads f.
     */
    static Long h(nf builder) {
        return builder.c;
    }

    static Long i(nf builder) {
        return builder.d;
    }

    static Long j(nf builder) {
        return builder.a;
    }

    static Long k(nf builder) {
        return builder.e;
    }

    static Long l(nf builder) {
        return builder.b;
    }

    static Long m(nf builder) {
        return builder.f;
    }

    // Each setter clears the sign bit, so the stored value is never negative.
    public final nf a(Long value) {
        // Unboxing a null argument throws NullPointerException. A negative input loses only its
        // top bit, so -1 becomes Long.MAX_VALUE and -2 becomes Long.MAX_VALUE - 1, while any
        // non-negative input is stored unchanged.
        this.c = value & 0x7FFFFFFFFFFFFFFFL;
        return this;
    }

    public final nf b(Long value) {
        this.d = value & 0x7FFFFFFFFFFFFFFFL;
        return this;
    }

    public final nf c(Long value) {
        this.a = value & 0x7FFFFFFFFFFFFFFFL;
        return this;
    }

    public final nf d(Long value) {
        this.e = value & 0x7FFFFFFFFFFFFFFFL;
        return this;
    }

    public final nf e(Long value) {
        this.b = value & 0x7FFFFFFFFFFFFFFFL;
        return this;
    }

    public final nf f(Long value) {
        this.f = value & 0x7FFFFFFFFFFFFFFFL;
        return this;
    }

    /**
     * Builds a {@link pf} from the given information.
     * 
     */
    public final pf g() {
        return new pf(this, null);
    }
}
