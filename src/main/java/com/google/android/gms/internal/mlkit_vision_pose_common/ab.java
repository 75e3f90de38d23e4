/*
 * ObjectEncoder for oh values, reached through the singleton a. It describes two fields numbered
 * through m1_2 properties: errorCode 1 and durationMs 2.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class ab implements ObjectEncoder {
    static final ab a = new ab();
    private static final FieldDescriptor b;
    /**
     * Both descriptors are built once in the static block below and are shared by every encode
     * call.
     */
    private static final FieldDescriptor c;

    static {
        FieldDescriptor.Builder errorCodeBuilder = FieldDescriptor.builder("errorCode");
        m1_2 errorCodeProto = new m1_2();
        errorCodeProto.a(1);
        b = errorCodeBuilder.withProperty(errorCodeProto.b()).build();
        FieldDescriptor.Builder durationMsBuilder = FieldDescriptor.builder("durationMs");
        m1_2 durationMsProto = new m1_2();
        durationMsProto.a(2);
        c = durationMsBuilder.withProperty(durationMsProto.b()).build();
    }

    private ab() {
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        // obj must be an oh, otherwise this cast throws ClassCastException.
        oh event = (oh) obj;
        ObjectEncoderContext context = (ObjectEncoderContext) obj2;
        throw null;
    }
}
