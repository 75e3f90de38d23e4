/*
 * List of f elements taken from every other slot of array d, starting at offset e.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import java.util.Objects;

final class a1_2 extends g0_2 {
    private final transient Object[] d;
    private final transient int f;
    private final transient int e;

    a1_2(Object[] elements, int offset, int size) {
        this.d = elements;
        this.e = offset;
        this.f = size;
    }

    @Override
    public final Object get(int index) {
        rg.a(index, this.f, "index");
        // Element i sits at 2i + e; with e = 1, index 2 reads d[5]. A null slot throws
        // NullPointerException.
        Object obj = this.d[index + index + this.e];
        Objects.requireNonNull(obj);
        return obj;
    }

    @Override
    public final int size() {
        return this.f;
    }
}
