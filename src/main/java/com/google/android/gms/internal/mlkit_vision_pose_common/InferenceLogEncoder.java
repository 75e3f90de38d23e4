/*
 * Singleton Firebase ObjectEncoder for CommonLogEvent values. Its static block declares three
 * field descriptors, inferenceCommonLogEvent, options and imageInfo, numbered 1, 2 and 3. Each
 * number is set on a fresh FieldNumberBuilder and attached to its descriptor with withProperty.
 * The descriptors are fixed once the class loads and are shared through INSTANCE.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class InferenceLogEncoder implements ObjectEncoder {
  /**
   * The only instance, because the constructor is private.
   */
  static final InferenceLogEncoder INSTANCE = new InferenceLogEncoder();
  private static final FieldDescriptor INFERENCE_COMMON_LOG_EVENT;
  private static final FieldDescriptor OPTIONS;
  private static final FieldDescriptor IMAGE_INFO;

  static {
    // Each field gets its own FieldNumberBuilder, so the tag set for one descriptor is never
    // carried into the next. The order of the three blocks matches the numbers 1, 2 and 3.
    FieldDescriptor.Builder commonLogEventBuilder = FieldDescriptor.builder("inferenceCommonLogEvent");
    FieldNumberBuilder commonLogEventNumber = new FieldNumberBuilder();
    commonLogEventNumber.setTag(1);
    INFERENCE_COMMON_LOG_EVENT = commonLogEventBuilder.withProperty(commonLogEventNumber.build()).build();
    FieldDescriptor.Builder optionsBuilder = FieldDescriptor.builder("options");
    FieldNumberBuilder optionsNumber = new FieldNumberBuilder();
    optionsNumber.setTag(2);
    OPTIONS = optionsBuilder.withProperty(optionsNumber.build()).build();
    FieldDescriptor.Builder imageInfoBuilder = FieldDescriptor.builder("imageInfo");
    FieldNumberBuilder imageInfoNumber = new FieldNumberBuilder();
    imageInfoNumber.setTag(3);
    IMAGE_INFO = imageInfoBuilder.withProperty(imageInfoNumber.build()).build();
  }

  private InferenceLogEncoder() { }

  @Override
  public final void encode(Object value, Object encoderContext) throws IOException {
    CommonLogEvent event = (CommonLogEvent) value;
    ObjectEncoderContext context = (ObjectEncoderContext) encoderContext;
    throw null;
  }

}
