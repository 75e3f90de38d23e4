/*
 * Mutable chain node with a nullable string key, value and next link.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import nullness.MaybeNull;

class LinkedNode {
  @MaybeNull
  String key;
  @MaybeNull
  Object value;
  @MaybeNull
  LinkedNode next;
}
