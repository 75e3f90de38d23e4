/*
 * Holds an optional settings value and count, copied once from a PoseSettingsBuilder and read
 * through getters marked with field ids 1 and 2.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import androidx.annotation.Nullable;

public final class ImmutableRecord {

  private final PoseSettings settings;

  private final Integer count;

  /**
   * Both fields are set only here and are never reassigned.
   */
  ImmutableRecord(PoseSettingsBuilder builder, Placeholder placeholder) {
    this.settings = PoseSettingsBuilder.getSettings(builder);
    this.count = PoseSettingsBuilder.getCount(builder);
  }

  @Nullable
  @FieldId(id = 1)
  public final PoseSettings getSettings() {
    return this.settings;
  }

  @Nullable
  @FieldId(id = 2)
  public final Integer getCount() {
    return this.count;
  }
}
