/*
 * Singleton Firebase ObjectEncoder for InferenceStats values. Its static block declares three
 * field descriptors, logEventKey, eventCount and inferenceDurationStats, numbered 1, 2 and 3. Each
 * number comes from its own FieldNumberBuilder and is attached with withProperty. All three
 * descriptors are built once at class load and shared through INSTANCE.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import java.io.IOException;

final class InferenceStatsEncoder implements ObjectEncoder {
  /**
   * The only instance, because the constructor is private.
   */
  static final InferenceStatsEncoder INSTANCE = new InferenceStatsEncoder();
  private static final FieldDescriptor LOG_EVENT_KEY;
  private static final FieldDescriptor EVENT_COUNT;
  private static final FieldDescriptor INFERENCE_DURATION_STATS;

  static {
    // Each block builds one descriptor: a name, a fresh FieldNumberBuilder given the next tag, and
    // withProperty to attach it. The result for logEventKey carries 1, eventCount carries 2 and
    // inferenceDurationStats carries 3.
    FieldDescriptor.Builder logEventKeyBuilder = FieldDescriptor.builder("logEventKey");
    FieldNumberBuilder logEventKeyNumber = new FieldNumberBuilder();
    logEventKeyNumber.setTag(1);
    LOG_EVENT_KEY = logEventKeyBuilder.withProperty(logEventKeyNumber.build()).build();
    FieldDescriptor.Builder eventCountBuilder = FieldDescriptor.builder("eventCount");
    FieldNumberBuilder eventCountNumber = new FieldNumberBuilder();
    eventCountNumber.setTag(2);
    EVENT_COUNT = eventCountBuilder.withProperty(eventCountNumber.build()).build();
    FieldDescriptor.Builder durationStatsBuilder = FieldDescriptor.builder("inferenceDurationStats");
    FieldNumberBuilder durationStatsNumber = new FieldNumberBuilder();
    durationStatsNumber.setTag(3);
    INFERENCE_DURATION_STATS = durationStatsBuilder.withProperty(durationStatsNumber.build()).build();
  }

  private InferenceStatsEncoder() { }

  @Override
  public final void encode(Object value, Object encoderContext) throws IOException {
    InferenceStats stats = (InferenceStats) value;
    ObjectEncoderContext context = (ObjectEncoderContext) encoderContext;
    throw null;
  }

}
