package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

/**
 * Singleton Firebase ObjectEncoder for ch messages, describing a single errorCode field. Its
 * static block numbers that field 1 through a fresh m1_2 and attaches the m1_2's b() result as the
 * descriptor's property.
 */
final class oa implements ObjectEncoder {
    /**
     * The only instance, because the constructor is private.
     */
    static final oa a;
    private static final FieldDescriptor b;

    static {
        a = new oa();
        FieldDescriptor.Builder builder = FieldDescriptor.builder("errorCode");
        m1_2 fieldTag = new m1_2();
        fieldTag.a(1);
        b = builder.withProperty(fieldTag.b()).build();
    }

    private oa() {
    }

    @Override
    public final void encode(Object obj, Object ctx) throws IOException {
        ch message = (ch) obj;
        ObjectEncoderContext context = (ObjectEncoderContext) ctx;
        throw null;
    }
}
