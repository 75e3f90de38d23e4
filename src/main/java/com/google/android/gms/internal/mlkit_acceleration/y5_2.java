/*
 * Read-only list iterator over the strings of an a6_2. Every navigation call forwards to an
 * iterator taken from a6_2.a(list) at the given start index, and next and previous cast their
 * result to String. add, set and remove always throw UnsupportedOperationException.
 */
package com.google.android.gms.internal.mlkit_acceleration;

import java.util.ListIterator;

final class y5_2 implements ListIterator {
    final a6_2 c;
    final ListIterator a;
    final int b;

    y5_2(a6_2 list, int index) {
        this.b = index;
        this.c = list;
        this.a = a6_2.a(list).listIterator(index);
    }

    public final void add(Object obj) {
        // A non-String argument fails here with ClassCastException before the
        // unsupported-operation throw is reached.
        String str = (String) obj;
        throw new UnsupportedOperationException();
    }

    public final boolean hasNext() {
        return this.a.hasNext();
    }

    public final boolean hasPrevious() {
        return this.a.hasPrevious();
    }

    public final Object next() {
        return (String) this.a.next();
    }

    public final int nextIndex() {
        return this.a.nextIndex();
    }

    public final Object previous() {
        return (String) this.a.previous();
    }

    public final int previousIndex() {
        return this.a.previousIndex();
    }

    public final void remove() {
        throw new UnsupportedOperationException();
    }

    public final void set(Object obj) {
        String str = (String) obj;
        throw new UnsupportedOperationException();
    }
}
