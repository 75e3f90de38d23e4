/*
 * ObjectEncoder for hf values with a single field, useCases, numbered 1 through an m1_2 property;
 * a is its one instance.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class a9 implements ObjectEncoder {
    static final a9 a = new a9();
    private static final FieldDescriptor b;

    static {
        FieldDescriptor.Builder useCasesBuilder = FieldDescriptor.builder("useCases");
        m1_2 useCasesProto = new m1_2();
        useCasesProto.a(1);
        b = useCasesBuilder.withProperty(useCasesProto.b()).build();
    }

    private a9() {
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        // ObjectEncoder hands over the value first, so obj must be an hf or this cast throws
        // ClassCastException.
        hf useCases = (hf) obj;
        ObjectEncoderContext context = (ObjectEncoderContext) obj2;
        throw null;
    }
}
