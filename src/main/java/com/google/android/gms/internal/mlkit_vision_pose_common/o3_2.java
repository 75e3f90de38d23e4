/*
 * k2_2 subclass whose a takes a j4_2 reader and whose b takes an l4_2 writer and an object. Both
 * are declared to throw IOException.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import java.io.IOException;

final class o3_2 extends k2_2 {

    @Override
    public final Object a(j4_2 jsonReader) throws IOException {
        throw null;
    }

    @Override
    public final void b(l4_2 jsonWriter, Object obj) throws IOException {
        throw null;
    }
}
