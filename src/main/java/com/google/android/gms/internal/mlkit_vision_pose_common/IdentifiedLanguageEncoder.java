/*
 * Declares the Firebase encoder for LanguageIdResult values, exposed as one shared INSTANCE behind
 * a private constructor. The static initializer builds a single descriptor, identifiedLanguage,
 * numbered as protobuf field 1 through a ProtoTagBuilder attached with withProperty.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class IdentifiedLanguageEncoder implements ObjectEncoder {
    static final IdentifiedLanguageEncoder INSTANCE = new IdentifiedLanguageEncoder();
    private static final FieldDescriptor identifiedLanguageField;

    static {
        FieldDescriptor.Builder identifiedLanguageBuilder =
                FieldDescriptor.builder("identifiedLanguage");
        ProtoTagBuilder identifiedLanguageTag = new ProtoTagBuilder();
        identifiedLanguageTag.setTag(1);
        identifiedLanguageField =
                identifiedLanguageBuilder.withProperty(identifiedLanguageTag.build()).build();
    }

    private IdentifiedLanguageEncoder() {}

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        // Because of these casts, a value that is not a LanguageIdResult, or a second argument
        // that is not an ObjectEncoderContext, fails with ClassCastException.
        LanguageIdResult languageIdResult = (LanguageIdResult) obj;
        ObjectEncoderContext context = (ObjectEncoderContext) obj2;
        throw null;
    }
}
