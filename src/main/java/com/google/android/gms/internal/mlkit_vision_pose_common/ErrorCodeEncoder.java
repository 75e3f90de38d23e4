/*
 * Singleton Firebase ObjectEncoder for ErrorEvent values that declares one field descriptor,
 * errorCode, numbered 1 through a FieldNumberBuilder property.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class ErrorCodeEncoder implements ObjectEncoder {
  /**
   * Shared instance; the private constructor keeps it the only one.
   */
  static final ErrorCodeEncoder INSTANCE = new ErrorCodeEncoder();
  private static final FieldDescriptor ERROR_CODE;

  static {
    // Runs once at class load. The descriptor pairs the name with the number built from setTag(1),
    // attached through withProperty.
    FieldDescriptor.Builder errorCodeBuilder = FieldDescriptor.builder("errorCode");
    FieldNumberBuilder errorCodeNumber = new FieldNumberBuilder();
    errorCodeNumber.setTag(1);
    ERROR_CODE = errorCodeBuilder.withProperty(errorCodeNumber.build()).build();
  }

  private ErrorCodeEncoder() { }

  @Override
  public final void encode(Object value, Object encoderContext) throws IOException {
    ErrorEvent event = (ErrorEvent) value;
    ObjectEncoderContext context = (ObjectEncoderContext) encoderContext;
    throw null;
  }

}
