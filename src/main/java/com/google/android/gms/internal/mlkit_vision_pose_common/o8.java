/*
 * Singleton Firebase ObjectEncoder for we messages. Its static initializer builds three field
 * descriptors: inferenceCommonLogEvent, options and imageInfo, numbered 1 to 3. For each one, a
 * fresh m1_2 receives the number through a and supplies the property through b.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class o8 implements ObjectEncoder {
    static final o8 a;
    /**
     * Field c is options (2) and d is imageInfo (3), even though c is declared before d and after
     * b.
     */
    private static final FieldDescriptor c;
    private static final FieldDescriptor d;
    private static final FieldDescriptor b;

    static {
        a = new o8();
        FieldDescriptor.Builder builder = FieldDescriptor.builder("inferenceCommonLogEvent");
        m1_2 fieldTag = new m1_2();
        fieldTag.a(1);
        b = builder.withProperty(fieldTag.b()).build();
        builder = FieldDescriptor.builder("options");
        fieldTag = new m1_2();
        fieldTag.a(2);
        c = builder.withProperty(fieldTag.b()).build();
        builder = FieldDescriptor.builder("imageInfo");
        fieldTag = new m1_2();
        fieldTag.a(3);
        d = builder.withProperty(fieldTag.b()).build();
    }

    private o8() {
    }

    @Override
    public final void encode(Object obj, Object ctx) throws IOException {
        we message = (we) obj;
        ObjectEncoderContext context = (ObjectEncoderContext) ctx;
        throw null;
    }
}
