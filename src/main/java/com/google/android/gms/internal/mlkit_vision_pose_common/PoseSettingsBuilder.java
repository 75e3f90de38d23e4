/*
 * Fluent builder holding an optional PoseSettings and count. Each setter returns this so calls
 * chain, and build hands the builder itself to a new ImmutableRecord, which can read the values
 * through the two static accessors.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

public final class PoseSettingsBuilder {
    private PoseSettings settings;
    private Integer count;

    static PoseSettings getSettings(PoseSettingsBuilder builder) {
        return builder.settings;
    }

    static Integer getCount(PoseSettingsBuilder builder) {
        return builder.count;
    }

    public final PoseSettingsBuilder setCount(Integer count) {
        this.count = count;
        return this;
    }

    public final PoseSettingsBuilder setSettings(PoseSettings settings) {
        this.settings = settings;
        return this;
    }

    public final ImmutableRecord build() {
        return new ImmutableRecord(this, null);
    }
}
