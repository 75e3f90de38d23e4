/*
 * Concrete TypeAdapter overriding both JSON write and read. It inherits nullSafe, which wraps it
 * in a NullSafeAdapter.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import java.io.IOException;

final class ReflectiveTypeAdapter extends TypeAdapter {

    @Override
    public final void write(JsonWriter out, Object value) throws IOException {
        throw null;
    }

    @Override
    public final Object read(JsonReader jsonReader) throws IOException {
        throw null;
    }
}
