/*
 * Another k2_2 subclass, overriding a, which is given a j4_2, and b, which is given an l4_2 and a
 * value.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import java.io.IOException;

final class a4_2 extends k2_2 {
    @Override
    public final Object a(j4_2 reader) throws IOException {
        throw null;
    }

    @Override
    public final void b(l4_2 writer, Object obj) throws IOException {
        throw null;
    }
}
