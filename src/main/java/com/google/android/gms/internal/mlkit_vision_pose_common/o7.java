package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

/**
 * Singleton Firebase ObjectEncoder for v5_2 messages. Its static initializer builds four field
 * descriptors: errorCode, isColdCall, imageInfo and detectorOptions. They get the numbers 1 to 4
 * in that order. For each one, a fresh m1_2 gets the number through a, and its b() result becomes
 * the descriptor's property.
 */
final class o7 implements ObjectEncoder {
    static final o7 a;
    /**
     * The fields are declared in the order e, d, c, b but assigned in the order b to e. So b is
     * errorCode (1), c is isColdCall (2), d is imageInfo (3) and e is detectorOptions (4).
     */
    private static final FieldDescriptor e;
    private static final FieldDescriptor d;
    private static final FieldDescriptor c;
    private static final FieldDescriptor b;

    static {
        a = new o7();
        FieldDescriptor.Builder builder = FieldDescriptor.builder("errorCode");
        // Each field gets a separate m1_2, so its number does not carry over to the next
        // descriptor.
        m1_2 fieldTag = new m1_2();
        fieldTag.a(1);
        b = builder.withProperty(fieldTag.b()).build();
        builder = FieldDescriptor.builder("isColdCall");
        fieldTag = new m1_2();
        fieldTag.a(2);
        c = builder.withProperty(fieldTag.b()).build();
        builder = FieldDescriptor.builder("imageInfo");
        fieldTag = new m1_2();
        fieldTag.a(3);
        d = builder.withProperty(fieldTag.b()).build();
        builder = FieldDescriptor.builder("detectorOptions");
        fieldTag = new m1_2();
        fieldTag.a(4);
        e = builder.withProperty(fieldTag.b()).build();
    }

    private o7() {
    }

    @Override
    public final void encode(Object obj, Object ctx) throws IOException {
        v5_2 message = (v5_2) obj;
        ObjectEncoderContext context = (ObjectEncoderContext) ctx;
        throw null;
    }
}
