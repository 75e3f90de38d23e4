/*
 * f1_2 subclass that wraps an iterator and maps each of its elements, through the override of a,
 * to that Map.Entry's value.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import java.util.Iterator;
import java.util.Map;

final class o0_2 extends f1_2 {
    o0_2(Iterator it) {
        super(it);
    }

    @Override
    final Object a(Object obj) {
        // An element that is not a Map.Entry causes a ClassCastException here.
        return ((Map.Entry) obj).getValue();
    }
}
