package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

/**
 * Singleton Firebase ObjectEncoder for ci messages. Its static initializer builds two field
 * descriptors: inferenceCommonLogEvent, numbered 1, and imageInfo, numbered 2. Each number is set
 * on a separate m1_2 through a, and its b() result becomes the property.
 */
final class ob implements ObjectEncoder {
    static final ob a;
    /**
     * Field b is inferenceCommonLogEvent (1) and c is imageInfo (2), even though they are declared
     * in the order c, b.
     */
    private static final FieldDescriptor c;
    private static final FieldDescriptor b;

    static {
        a = new ob();
        FieldDescriptor.Builder builder = FieldDescriptor.builder("inferenceCommonLogEvent");
        m1_2 fieldTag = new m1_2();
        fieldTag.a(1);
        b = builder.withProperty(fieldTag.b()).build();
        builder = FieldDescriptor.builder("imageInfo");
        fieldTag = new m1_2();
        fieldTag.a(2);
        c = builder.withProperty(fieldTag.b()).build();
    }

    private ob() {
    }

    @Override
    public final void encode(Object obj, Object ctx) throws IOException {
        ci message = (ci) obj;
        ObjectEncoderContext context = (ObjectEncoderContext) ctx;
        throw null;
    }
}
