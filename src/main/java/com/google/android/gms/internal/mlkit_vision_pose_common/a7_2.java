/*
 * ObjectEncoder for f5_2 values, used through the singleton in a. Its static block builds three
 * field descriptors. Each one is a name plus a property taken from an m1_2 after its number is
 * set: logEventKey 1, eventCount 2 and inferenceDurationStats 3.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class a7_2 implements ObjectEncoder {
    static final a7_2 a = new a7_2();
    private static final FieldDescriptor b;
    private static final FieldDescriptor c;
    private static final FieldDescriptor d;

    static {
        FieldDescriptor.Builder logEventKeyBuilder = FieldDescriptor.builder("logEventKey");
        m1_2 logEventKeyProto = new m1_2();
        // The number is set before b() builds the property, and each field gets a fresh m1_2.
        logEventKeyProto.a(1);
        b = logEventKeyBuilder.withProperty(logEventKeyProto.b()).build();
        FieldDescriptor.Builder eventCountBuilder = FieldDescriptor.builder("eventCount");
        m1_2 eventCountProto = new m1_2();
        eventCountProto.a(2);
        c = eventCountBuilder.withProperty(eventCountProto.b()).build();
        FieldDescriptor.Builder durationStatsBuilder = FieldDescriptor.builder("inferenceDurationStats");
        m1_2 durationStatsProto = new m1_2();
        durationStatsProto.a(3);
        d = durationStatsBuilder.withProperty(durationStatsProto.b()).build();
    }

    private a7_2() {
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        // ObjectEncoder passes the value first and the context second, so a value that is not an
        // f5_2 fails this cast with ClassCastException.
        f5_2 stats = (f5_2) obj;
        ObjectEncoderContext context = (ObjectEncoderContext) obj2;
        throw null;
    }
}
