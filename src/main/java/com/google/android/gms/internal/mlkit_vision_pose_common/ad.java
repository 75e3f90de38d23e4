/*
 * ObjectEncoder for xj values, reached through the singleton a, with two numbered fields:
 * errorCode 1 and subjectSegmenterOptions 2.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class ad implements ObjectEncoder {
    static final ad a = new ad();
    private static final FieldDescriptor b;
    private static final FieldDescriptor c;

    static {
        FieldDescriptor.Builder errorCodeBuilder = FieldDescriptor.builder("errorCode");
        m1_2 errorCodeProto = new m1_2();
        errorCodeProto.a(1);
        // Field numbers follow declaration order: b takes 1 and c takes 2. Each comes from its own
        // m1_2, with a() called before b().
        b = errorCodeBuilder.withProperty(errorCodeProto.b()).build();
        FieldDescriptor.Builder segmenterOptionsBuilder = FieldDescriptor.builder("subjectSegmenterOptions");
        m1_2 segmenterOptionsProto = new m1_2();
        segmenterOptionsProto.a(2);
        c = segmenterOptionsBuilder.withProperty(segmenterOptionsProto.b()).build();
    }

    private ad() {
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        // The value is the first argument and must be an xj, otherwise ClassCastException is
        // thrown here.
        xj event = (xj) obj;
        ObjectEncoderContext context = (ObjectEncoderContext) obj2;
        throw null;
    }
}
