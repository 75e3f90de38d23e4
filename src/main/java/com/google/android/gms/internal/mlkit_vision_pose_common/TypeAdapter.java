/*
 * Abstract JSON converter that writes values to a JsonWriter and reads them from a JsonReader.
 * nullSafe returns a new NullSafeAdapter wrapping this adapter on each call.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import java.io.IOException;

public abstract class TypeAdapter {

    public abstract void write(JsonWriter out, Object value) throws IOException;

    public abstract Object read(JsonReader jsonReader) throws IOException;

    public final TypeAdapter nullSafe() {
        return new NullSafeAdapter(this);
    }
}
