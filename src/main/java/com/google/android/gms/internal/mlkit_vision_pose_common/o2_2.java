/*
 * Comparator that orders objects by their natural order, so both arguments must be mutually
 * Comparable.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import java.util.Comparator;

final class o2_2 implements Comparator {
    o2_2() {
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // A null first argument throws NullPointerException, and a non-Comparable argument throws
        // ClassCastException.
        return ((Comparable) obj).compareTo((Comparable) obj2);
    }
}
