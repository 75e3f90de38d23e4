/*
 * r_2 subclass bound to a v_2 map. Each index i is resolved to an element through v_2.access$300
 * on that same map.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

final class o_2 extends r_2 {
    final v_2 e;

    o_2(v_2 map) {
        super(map, null);
        // The map is kept here as well as being passed to r_2, so a can reach v_2's accessor.
        this.e = map;
    }

    @Override
    final Object a(int i) {
        return v_2.access$300(this.e, i);
    }
}
