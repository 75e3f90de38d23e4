/*
 * Singleton Firebase ObjectEncoder for Point values that declares two field descriptors, x
 * numbered 1 and y numbered 2. Each number comes from its own FieldNumberBuilder and is attached
 * with withProperty when the class loads.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class PointEncoder implements ObjectEncoder {
  /**
   * The only instance, because the constructor is private.
   */
  static final PointEncoder INSTANCE = new PointEncoder();
  private static final FieldDescriptor X;
  private static final FieldDescriptor Y;

  static {
    // x is built first with tag 1, then y with tag 2.
    FieldDescriptor.Builder xBuilder = FieldDescriptor.builder("x");
    FieldNumberBuilder xNumber = new FieldNumberBuilder();
    xNumber.setTag(1);
    X = xBuilder.withProperty(xNumber.build()).build();
    FieldDescriptor.Builder yBuilder = FieldDescriptor.builder("y");
    FieldNumberBuilder yNumber = new FieldNumberBuilder();
    yNumber.setTag(2);
    Y = yBuilder.withProperty(yNumber.build()).build();
  }

  private PointEncoder() { }

  @Override
  public final void encode(Object value, Object encoderContext) throws IOException {
    Point point = (Point) value;
    ObjectEncoderContext context = (ObjectEncoderContext) encoderContext;
    throw null;
  }

}
