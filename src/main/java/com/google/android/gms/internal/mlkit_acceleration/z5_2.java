/*
 * Read-only forward iterator over an a6_2. hasNext and next forward to a6_2.a(list).iterator(),
 * with next casting to String, and remove always throws UnsupportedOperationException.
 */
package com.google.android.gms.internal.mlkit_acceleration;

import java.util.Iterator;

final class z5_2 implements Iterator {
    final a6_2 b;
    final Iterator a;

    z5_2(a6_2 list) {
        this.b = list;
        this.a = a6_2.a(list).iterator();
    }

    public final boolean hasNext() {
        return this.a.hasNext();
    }

    public final Object next() {
        return (String) this.a.next();
    }

    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
