/*
 * IndexedIterator subclass whose createElement yields a new IndexedElement pairing the owning
 * InitialCapacity with index i.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

final class InitialCapacityIterator extends IndexedIterator {
  final InitialCapacity owner;
  InitialCapacityIterator(InitialCapacity owner) {
    super(owner, null);
    this.owner = owner;
  }

  @Override
  final Object createElement(int i) {
        return new IndexedElement(this.owner, i);
  }
}
