/*
 * TransformingIterator that yields the key of each Map.Entry from the wrapped iterator. Elements
 * that are not entries throw ClassCastException.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import java.util.Iterator;
import java.util.Map;

final class KeyIterator extends TransformingIterator {
  KeyIterator(Iterator iterator) { super(iterator); }
  @Override
  final Object transform(Object obj) { return ((Map.Entry) obj).getKey(); }
}
