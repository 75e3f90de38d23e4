/*
 * ObjectEncoder for je values, reached through the singleton a; the private constructor keeps a as
 * the only instance. Its static block numbers four fields with m1_2 properties: durationMs 1,
 * detectorOptions 2, eventType 3 and errorCode 4.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class a8 implements ObjectEncoder {
    static final a8 a = new a8();
    private static final FieldDescriptor b;
    private static final FieldDescriptor c;
    private static final FieldDescriptor d;
    /**
     * Descriptors are built in field-number order, one m1_2 per field. Each m1_2 is numbered with
     * a() before b() turns it into the property.
     */
    private static final FieldDescriptor e;

    static {
        FieldDescriptor.Builder durationMsBuilder = FieldDescriptor.builder("durationMs");
        m1_2 durationMsProto = new m1_2();
        durationMsProto.a(1);
        b = durationMsBuilder.withProperty(durationMsProto.b()).build();
        FieldDescriptor.Builder detectorOptionsBuilder = FieldDescriptor.builder("detectorOptions");
        m1_2 detectorOptionsProto = new m1_2();
        detectorOptionsProto.a(2);
        c = detectorOptionsBuilder.withProperty(detectorOptionsProto.b()).build();
        FieldDescriptor.Builder eventTypeBuilder = FieldDescriptor.builder("eventType");
        m1_2 eventTypeProto = new m1_2();
        eventTypeProto.a(3);
        d = eventTypeBuilder.withProperty(eventTypeProto.b()).build();
        FieldDescriptor.Builder errorCodeBuilder = FieldDescriptor.builder("errorCode");
        m1_2 errorCodeProto = new m1_2();
        errorCodeProto.a(4);
        e = errorCodeBuilder.withProperty(errorCodeProto.b()).build();
    }

    private a8() {
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        // A value that is not a je fails this cast with ClassCastException; the context arrives as
        // the second argument.
        je event = (je) obj;
        ObjectEncoderContext context = (ObjectEncoderContext) obj2;
        throw null;
    }
}
