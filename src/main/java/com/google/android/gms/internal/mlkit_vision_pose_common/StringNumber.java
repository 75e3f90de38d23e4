/*
 * Number backed by its text. Each accessor parses the stored string on demand, equality and
 * hashing use the text itself, and toString returns it unchanged.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

public final class StringNumber extends Number {

  private final String value;

  public StringNumber(String value) {
    this.value = value;
  }

  @Override
  public final double doubleValue() {
    return Double.parseDouble(this.value);
  }

  @Override
  public final boolean equals(Object obj) {
      // Compares the text, so "1" and "1.0" are unequal even though their doubleValue is the same.
      if (this == obj) {
        return true;
      }
      if (obj instanceof StringNumber) {
        StringNumber snb = (StringNumber) obj;
        return this.value.equals(snb.value);
      }
      return false;
  }

  @Override
  public final float floatValue() {
    return Float.parseFloat(this.value);
  }

  @Override
  public final int hashCode() {
      return this.value.hashCode();
  }

  @Override
  public final int intValue() {
    // Tries int, then long narrowed to int, then NumberConverter. For "4294967297",
    // Integer.parseInt fails, and the long step returns (int) 4294967297, which is 1.
    try {
      return Integer.parseInt(this.value);
    } catch (NumberFormatException nfe1) {
      try {
        long parsed = Long.parseLong(this.value);
        return (int) parsed;
      } catch (NumberFormatException nfe2) {
        return (NumberConverter.parse(this.value)).intValue();
      }
    }
  }

  @Override
  public final long longValue() {
    try {
      // Values that do not fit a long, or are not integers, fall through to NumberConverter.
      return Long.parseLong(this.value);
    } catch (NumberFormatException nfe) {
        return (NumberConverter.parse(this.value)).longValue();
    }
  }

  @Override
  public final String toString() {
      return this.value;
  }
}
