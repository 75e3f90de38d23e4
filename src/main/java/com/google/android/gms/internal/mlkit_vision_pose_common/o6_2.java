/*
 * Singleton Firebase ObjectEncoder for t4_2 messages. Its static initializer builds three field
 * descriptors: logEventKey, eventCount and inferenceDurationStats, numbered 1 to 3. For each one,
 * a fresh m1_2 receives the number through a, and its b() result is attached as the descriptor's
 * property.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class o6_2 implements ObjectEncoder {
    /**
     * Shared instance, created first in the static block. The private constructor makes it the
     * only one.
     */
    static final o6_2 a;
    private static final FieldDescriptor d;
    private static final FieldDescriptor c;
    private static final FieldDescriptor b;

    static {
        a = new o6_2();
        FieldDescriptor.Builder builder = FieldDescriptor.builder("logEventKey");
        // A new m1_2 is made for each field, so each descriptor gets its own number, not a shared
        // one.
        m1_2 fieldTag = new m1_2();
        fieldTag.a(1);
        b = builder.withProperty(fieldTag.b()).build();
        builder = FieldDescriptor.builder("eventCount");
        fieldTag = new m1_2();
        fieldTag.a(2);
        c = builder.withProperty(fieldTag.b()).build();
        builder = FieldDescriptor.builder("inferenceDurationStats");
        fieldTag = new m1_2();
        fieldTag.a(3);
        d = builder.withProperty(fieldTag.b()).build();
    }

    private o6_2() {
    }

    @Override
    public final void encode(Object obj, Object ctx) throws IOException {
        t4_2 message = (t4_2) obj;
        ObjectEncoderContext context = (ObjectEncoderContext) ctx;
        throw null;
    }
}
