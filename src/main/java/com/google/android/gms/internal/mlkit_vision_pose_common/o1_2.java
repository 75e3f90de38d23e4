package com.google.android.gms.internal.mlkit_vision_pose_common;

/**
 * Enums such as ng expose their numeric code through zza().
 */
public interface o1_2 {

  /** Returns the numeric value of the enum constant. */
  int zza();
}
