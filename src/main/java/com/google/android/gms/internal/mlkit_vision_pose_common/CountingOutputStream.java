/*
 * Counts bytes written instead of storing them. Each write overload only adds its byte count to
 * count, and getCount reports the total, so the stream measures output size without keeping any
 * data.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import androidx.annotation.NonNull;
import java.io.OutputStream;

final class CountingOutputStream extends OutputStream {

  /**
   * Kept as a long so the total does not wrap after about two billion bytes.
   */
  private long count = 0L;

  @Override
  public final void write(int i) {
    this.count++;
  }

  @Override
  public final void write(byte[] b) {
      // A null array throws NullPointerException here from reading b.length.
      this.count += (long) b.length;
  }

  @Override
  public final void write(@NonNull byte[] b, int off, int len) {
      // Reject ranges outside the array, including an overflowing off + len.
      if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
        throw new IndexOutOfBoundsException();
      }
    this.count += (long) len;
  }

  final long getCount() { return this.count; }
}
