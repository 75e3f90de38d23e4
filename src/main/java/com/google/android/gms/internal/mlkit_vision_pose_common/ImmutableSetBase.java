/*
 * Base for immutable array-backed sets. Equality follows the Set contract of equal size plus
 * containment, hashing is delegated to Hashing.setHashCode, iteration reuses listIterator, and
 * asList builds its list view once and caches it.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import java.util.Iterator;
import java.util.Set;

public abstract class ImmutableSetBase
    extends AbstractArrayBase implements Set {
  @c5.a_2
  private transient ImmutableList cachedList;

  ImmutableSetBase() {}

  /** Returns {@code true} if the specified object is a set with the same size and always-equal elements. */
  @Override
  public final boolean equals(@c5.a_2 Object obj) {
    if (obj == this) {
      return true;
    } else {
      if (obj instanceof Set) {
        Set set = (Set) obj;
        // containsAll may throw when the other set holds null or elements of an incompatible type;
        // such sets then count as unequal instead of passing the exception on.
        try {
          return size() == set.size() && containsAll(set);
        } catch (NullPointerException | ClassCastException unused) {
          return false;
        }
      }
      return false;
    }
  }

  @Override
  public final int hashCode() {
    return Hashing.setHashCode(this);
  }

  @Override
  public Iterator iterator() {
    ImmutableIterator listIterator = listIterator();
    return listIterator;
  }

  @Override
  public abstract ImmutableIterator listIterator();

  public final ImmutableList asList() {
    ImmutableList list;
    // The list is created on the first call and stored in the transient field, so later calls
    // return the same instance and the cache is not serialized.
    ImmutableList list2 = this.cachedList;
    if (list2 != null) {
      list = list2;
    } else {
      list = createAsList();
      this.cachedList = list;
    }
    return list;
  }

  ImmutableList createAsList() {
    // The list covers the whole array, so its element order follows toArray.
    Object[] array = toArray();
    int characteristics = ImmutableList.CHARACTERISTICS;
    return ImmutableList.fromArray(array, array.length);
  }
}
