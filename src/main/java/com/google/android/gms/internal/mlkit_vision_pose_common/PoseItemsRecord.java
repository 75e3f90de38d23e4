/*
 * Holds one immutable item list, read from a PoseItemsBuilder's static accessor at construction
 * and exposed as the field tagged 3.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import androidx.annotation.Nullable;

public final class PoseItemsRecord {
    private final ImmutableList items;

    PoseItemsRecord(PoseItemsBuilder poseItemsBuilder, PoseItemsHelper poseItemsHelper) {
        this.items = PoseItemsBuilder.getItems(poseItemsBuilder);
    }

    @FieldTag(tag = 3)
    @Nullable
    public final ImmutableList getItems() {
        return this.items;
    }
}
