/*
 * Supplies ArrayList-backed collections to AbstractCollectionBase. Construction passes an initial
 * capacity of 12 up to the base, and each newCollection call returns a fresh three-slot ArrayList.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import java.util.ArrayList;
import java.util.Collection;

public final class ArrayListFactory extends AbstractCollectionBase {
  private ArrayListFactory() {
    super(new InitialCapacity(12));
  }

  public static ArrayListFactory create() {
    return new ArrayListFactory();
  }

  @Override
  final Collection newCollection() {
    return new ArrayList(3);
  }
}
