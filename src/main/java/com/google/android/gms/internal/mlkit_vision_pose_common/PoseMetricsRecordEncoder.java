/*
 * Singleton Firebase ObjectEncoder that writes a PoseMetricsRecord as five numbered fields. The
 * static block builds descriptors durationMs, handledErrors, partiallyHandledErrors,
 * unhandledErrors and httpResponseCode with tags 1 to 5. encode then reads the record's getters
 * and adds each value to the ObjectEncoderContext under its descriptor, in tag order.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class PoseMetricsRecordEncoder implements ObjectEncoder {
  /**
   * Shared instance; the private constructor allows no other.
   */
  static final PoseMetricsRecordEncoder INSTANCE = new PoseMetricsRecordEncoder();
  private static final FieldDescriptor DURATION_MS;
  private static final FieldDescriptor HANDLED_ERRORS;
  private static final FieldDescriptor PARTIALLY_HANDLED_ERRORS;
  private static final FieldDescriptor UNHANDLED_ERRORS;
  private static final FieldDescriptor HTTP_RESPONSE_CODE;

  static {
    // Each descriptor gets its own FieldNumberBuilder carrying its tag, so the five numbers 1 to 5
    // stay distinct.
    FieldDescriptor.Builder durationBuilder = FieldDescriptor.builder("durationMs");
    FieldNumberBuilder durationNumber = new FieldNumberBuilder();
    durationNumber.setTag(1);
    DURATION_MS = durationBuilder.withProperty(durationNumber.build()).build();
    FieldDescriptor.Builder handledBuilder = FieldDescriptor.builder("handledErrors");
    FieldNumberBuilder handledNumber = new FieldNumberBuilder();
    handledNumber.setTag(2);
    HANDLED_ERRORS = handledBuilder.withProperty(handledNumber.build()).build();
    FieldDescriptor.Builder partiallyHandledBuilder = FieldDescriptor.builder("partiallyHandledErrors");
    FieldNumberBuilder partiallyHandledNumber = new FieldNumberBuilder();
    partiallyHandledNumber.setTag(3);
    PARTIALLY_HANDLED_ERRORS = partiallyHandledBuilder.withProperty(partiallyHandledNumber.build()).build();
    FieldDescriptor.Builder unhandledBuilder = FieldDescriptor.builder("unhandledErrors");
    FieldNumberBuilder unhandledNumber = new FieldNumberBuilder();
    unhandledNumber.setTag(4);
    UNHANDLED_ERRORS = unhandledBuilder.withProperty(unhandledNumber.build()).build();
    FieldDescriptor.Builder responseCodeBuilder = FieldDescriptor.builder("httpResponseCode");
    FieldNumberBuilder responseCodeNumber = new FieldNumberBuilder();
    responseCodeNumber.setTag(5);
    HTTP_RESPONSE_CODE = responseCodeBuilder.withProperty(responseCodeNumber.build()).build();
  }

  private PoseMetricsRecordEncoder() { }

  @Override
  public final void encode(Object value, Object encoderContext) throws IOException {
    // If the encoder receives another type, these casts throw ClassCastException before any field
    // is written.
    PoseMetricsRecord record = (PoseMetricsRecord) value;
    ObjectEncoderContext context = (ObjectEncoderContext) encoderContext;
    // The mapping is by getter and not by name. getTimestamp fills durationMs; the primary,
    // secondary and tertiary lists fill the handled, partially handled and unhandled error fields
    // in that order; getCount fills httpResponseCode. An IOException from any add stops encoding,
    // and later fields are not written.
    context.add(DURATION_MS, record.getTimestamp());
    context.add(HANDLED_ERRORS, record.getPrimaryList());
    context.add(PARTIALLY_HANDLED_ERRORS, record.getSecondaryList());
    context.add(UNHANDLED_ERRORS, record.getTertiaryList());
    context.add(HTTP_RESPONSE_CODE, record.getCount());
  }

}
