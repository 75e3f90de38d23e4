/*
 * Declares the Firebase encoder for ProcessingEvent values, exposed as one shared INSTANCE behind
 * a private constructor. Four descriptors, durationMs, errorCode, options and pageCount, are built
 * once at class load and numbered as protobuf fields 1 to 4.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class ProcessingEventEncoder implements ObjectEncoder {
    static final ProcessingEventEncoder INSTANCE = new ProcessingEventEncoder();
    private static final FieldDescriptor durationMsField;
    private static final FieldDescriptor errorCodeField;
    private static final FieldDescriptor optionsField;
    private static final FieldDescriptor pageCountField;

    static {
        FieldDescriptor.Builder durationMsBuilder = FieldDescriptor.builder("durationMs");
        ProtoTagBuilder durationMsTag = new ProtoTagBuilder();
        durationMsTag.setTag(1);
        durationMsField = durationMsBuilder.withProperty(durationMsTag.build()).build();
        FieldDescriptor.Builder errorCodeBuilder = FieldDescriptor.builder("errorCode");
        ProtoTagBuilder errorCodeTag = new ProtoTagBuilder();
        errorCodeTag.setTag(2);
        errorCodeField = errorCodeBuilder.withProperty(errorCodeTag.build()).build();
        FieldDescriptor.Builder optionsBuilder = FieldDescriptor.builder("options");
        ProtoTagBuilder optionsTag = new ProtoTagBuilder();
        optionsTag.setTag(3);
        optionsField = optionsBuilder.withProperty(optionsTag.build()).build();
        FieldDescriptor.Builder pageCountBuilder = FieldDescriptor.builder("pageCount");
        ProtoTagBuilder pageCountTag = new ProtoTagBuilder();
        pageCountTag.setTag(4);
        pageCountField = pageCountBuilder.withProperty(pageCountTag.build()).build();
    }

    private ProcessingEventEncoder() {}

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        ProcessingEvent processingEvent = (ProcessingEvent) obj;
        ObjectEncoderContext context = (ObjectEncoderContext) obj2;
        throw null;
    }
}
