/*
 * ObjectEncoder for yk values, reached through the singleton a, with one field, detectionType,
 * numbered 1.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class ae implements ObjectEncoder {
    static final ae a = new ae();
    private static final FieldDescriptor b;

    static {
        FieldDescriptor.Builder detectionTypeBuilder = FieldDescriptor.builder("detectionType");
        m1_2 detectionTypeProto = new m1_2();
        detectionTypeProto.a(1);
        // The property comes from b() after a(1) sets the number, and the descriptor is built once
        // at class load.
        b = detectionTypeBuilder.withProperty(detectionTypeProto.b()).build();
    }

    /**
     * Private, so a remains the only instance.
     */
    private ae() {
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        yk options = (yk) obj;
        ObjectEncoderContext context = (ObjectEncoderContext) obj2;
        throw null;
    }
}
