/*
 * Singleton Firebase ObjectEncoder for EmptyHolderH values. Its static block declares four field
 * descriptors, category, classificationConfidence, trackingId and labelCount, numbered 1 through 4
 * in that order. Each number is set on a separate FieldNumberBuilder and attached to its
 * descriptor with withProperty. The descriptors are static and final, so they are built once when
 * the class loads.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class LabelEncoder implements ObjectEncoder {
  /**
   * The only instance, because the constructor is private.
   */
  static final LabelEncoder INSTANCE = new LabelEncoder();
  private static final FieldDescriptor CATEGORY;
  private static final FieldDescriptor CLASSIFICATION_CONFIDENCE;
  private static final FieldDescriptor TRACKING_ID;
  private static final FieldDescriptor LABEL_COUNT;

  static {
    // category takes tag 1.
    FieldDescriptor.Builder categoryBuilder = FieldDescriptor.builder("category");
    FieldNumberBuilder categoryNumber = new FieldNumberBuilder();
    categoryNumber.setTag(1);
    CATEGORY = categoryBuilder.withProperty(categoryNumber.build()).build();
    // classificationConfidence takes tag 2.
    FieldDescriptor.Builder confidenceBuilder = FieldDescriptor.builder("classificationConfidence");
    FieldNumberBuilder confidenceNumber = new FieldNumberBuilder();
    confidenceNumber.setTag(2);
    CLASSIFICATION_CONFIDENCE = confidenceBuilder.withProperty(confidenceNumber.build()).build();
    // trackingId takes tag 3.
    FieldDescriptor.Builder trackingIdBuilder = FieldDescriptor.builder("trackingId");
    FieldNumberBuilder trackingIdNumber = new FieldNumberBuilder();
    trackingIdNumber.setTag(3);
    TRACKING_ID = trackingIdBuilder.withProperty(trackingIdNumber.build()).build();
    // labelCount takes tag 4, the last in the sequence.
    FieldDescriptor.Builder labelCountBuilder = FieldDescriptor.builder("labelCount");
    FieldNumberBuilder labelCountNumber = new FieldNumberBuilder();
    labelCountNumber.setTag(4);
    LABEL_COUNT = labelCountBuilder.withProperty(labelCountNumber.build()).build();
  }

  private LabelEncoder() { }

  @Override
  public final void encode(Object value, Object encoderContext) throws IOException {
    EmptyHolderH label = (EmptyHolderH) value;
    ObjectEncoderContext context = (ObjectEncoderContext) encoderContext;
    throw null;
  }

}
