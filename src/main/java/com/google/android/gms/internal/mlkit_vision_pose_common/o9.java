/*
 * Singleton Firebase ObjectEncoder for yf messages. Its static initializer builds three field
 * descriptors: detectorOptions, eventType and errorCode. They are numbered 1 to 3 through a fresh
 * m1_2 per field, whose b() result becomes each property.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class o9 implements ObjectEncoder {
    static final o9 a;
    /**
     * The fields are assigned in the order b, c, d: b is detectorOptions (1), c is eventType (2)
     * and d is errorCode (3).
     */
    private static final FieldDescriptor d;
    private static final FieldDescriptor c;
    private static final FieldDescriptor b;

    static {
        a = new o9();
        FieldDescriptor.Builder builder = FieldDescriptor.builder("detectorOptions");
        m1_2 fieldTag = new m1_2();
        fieldTag.a(1);
        b = builder.withProperty(fieldTag.b()).build();
        builder = FieldDescriptor.builder("eventType");
        fieldTag = new m1_2();
        fieldTag.a(2);
        c = builder.withProperty(fieldTag.b()).build();
        builder = FieldDescriptor.builder("errorCode");
        fieldTag = new m1_2();
        fieldTag.a(3);
        d = builder.withProperty(fieldTag.b()).build();
    }

    private o9() {
    }

    @Override
    public final void encode(Object obj, Object ctx) throws IOException {
        yf message = (yf) obj;
        ObjectEncoderContext context = (ObjectEncoderContext) ctx;
        throw null;
    }
}
