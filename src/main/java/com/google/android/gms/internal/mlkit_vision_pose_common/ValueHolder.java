/*
 * Final class with no fields that overrides equals and hashCode.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import androidx.annotation.Nullable;

public final class ValueHolder {

  @Override
  public final boolean equals(@Nullable Object o) {
      throw null;
  }

  @Override
  public final int hashCode() {
      throw null;
  }
}
