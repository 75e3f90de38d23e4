/*
 * StreamAdapter subclass overriding read from a StreamReader and write to a StreamWriter.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import java.io.IOException;

final class ValueAdapter extends StreamAdapter {
    @Override
    public final Object read(StreamReader reader) throws IOException {
        throw null;
    }

    @Override
    public final void write(StreamWriter writer, Object value) throws IOException {
        throw null;
    }

}
