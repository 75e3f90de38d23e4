/*
 * Declares a final class whose equals and hashCode overrides throw NullPointerException on every
 * call, whatever the argument.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import androidx.annotation.Nullable;

public final class EqualityWrapper {
  @Override
  public final boolean equals(@Nullable Object obj) {
    throw new NullPointerException();
  }

  @Override
  public final int hashCode() {
    throw new NullPointerException();
  }
}
