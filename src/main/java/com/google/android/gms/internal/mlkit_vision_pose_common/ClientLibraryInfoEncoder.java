/*
 * Serializes a ClientLibraryInfo through a Firebase ObjectEncoderContext, using seven field
 * descriptors built once in a static initializer and numbered as protobuf fields 1 to 7. The
 * constructor is private, so callers register the shared INSTANCE rather than creating their own
 * encoder. encode fills fields 1 to 4 from the input's getters and writes null for fields 5 to 7
 * on every call.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class ClientLibraryInfoEncoder implements ObjectEncoder {
    static final ClientLibraryInfoEncoder INSTANCE = new ClientLibraryInfoEncoder();
    private static final FieldDescriptor pipelineNamespaceField;
    private static final FieldDescriptor nameField;
    private static final FieldDescriptor clientLibraryNameField;
    private static final FieldDescriptor clientLibraryVersionField;
    private static final FieldDescriptor minClientLibraryVersionField;
    private static final FieldDescriptor maxClientLibraryVersionField;
    private static final FieldDescriptor sourceProductField;

    static {
        FieldDescriptor.Builder pipelineNamespaceBuilder =
                FieldDescriptor.builder("pipelineNamespace");
        ProtoTagBuilder pipelineNamespaceTag = new ProtoTagBuilder();
        pipelineNamespaceTag.setTag(1);
        pipelineNamespaceField =
                pipelineNamespaceBuilder.withProperty(pipelineNamespaceTag.build()).build();
        FieldDescriptor.Builder nameBuilder = FieldDescriptor.builder("name");
        ProtoTagBuilder nameTag = new ProtoTagBuilder();
        nameTag.setTag(2);
        nameField = nameBuilder.withProperty(nameTag.build()).build();
        FieldDescriptor.Builder clientLibraryNameBuilder =
                FieldDescriptor.builder("clientLibraryName");
        ProtoTagBuilder clientLibraryNameTag = new ProtoTagBuilder();
        clientLibraryNameTag.setTag(3);
        clientLibraryNameField =
                clientLibraryNameBuilder.withProperty(clientLibraryNameTag.build()).build();
        FieldDescriptor.Builder clientLibraryVersionBuilder =
                FieldDescriptor.builder("clientLibraryVersion");
        ProtoTagBuilder clientLibraryVersionTag = new ProtoTagBuilder();
        clientLibraryVersionTag.setTag(4);
        clientLibraryVersionField =
                clientLibraryVersionBuilder.withProperty(clientLibraryVersionTag.build()).build();
        FieldDescriptor.Builder minClientLibraryVersionBuilder =
                FieldDescriptor.builder("minClientLibraryVersion");
        ProtoTagBuilder minClientLibraryVersionTag = new ProtoTagBuilder();
        minClientLibraryVersionTag.setTag(5);
        minClientLibraryVersionField =
                minClientLibraryVersionBuilder.withProperty(minClientLibraryVersionTag.build()).build();
        FieldDescriptor.Builder maxClientLibraryVersionBuilder =
                FieldDescriptor.builder("maxClientLibraryVersion");
        ProtoTagBuilder maxClientLibraryVersionTag = new ProtoTagBuilder();
        maxClientLibraryVersionTag.setTag(6);
        maxClientLibraryVersionField =
                maxClientLibraryVersionBuilder.withProperty(maxClientLibraryVersionTag.build()).build();
        FieldDescriptor.Builder sourceProductBuilder = FieldDescriptor.builder("sourceProduct");
        ProtoTagBuilder sourceProductTag = new ProtoTagBuilder();
        sourceProductTag.setTag(7);
        sourceProductField = sourceProductBuilder.withProperty(sourceProductTag.build()).build();
    }

    private ClientLibraryInfoEncoder() {}

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        ClientLibraryInfo clientLibraryInfo = (ClientLibraryInfo) obj;
        ObjectEncoderContext context = (ObjectEncoderContext) obj2;
        context.add(pipelineNamespaceField, clientLibraryInfo.getPipelineNamespace());
        context.add(nameField, clientLibraryInfo.getName());
        context.add(clientLibraryNameField, clientLibraryInfo.getClientLibraryName());
        context.add(clientLibraryVersionField, clientLibraryInfo.getClientLibraryVersion());
        // No getter on the input is read for fields 5 to 7; each of the three descriptors is
        // passed null, whatever the ClientLibraryInfo holds.
        context.add(minClientLibraryVersionField, null);
        context.add(maxClientLibraryVersionField, null);
        context.add(sourceProductField, null);
    }
}
