/*
 * Immutable snapshot of metrics taken from a MetricsBuilder: a timestamp, three lists and a count.
 * Each value is captured once in the constructor and exposed through a getter marked nullable.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import androidx.annotation.Nullable;

public final class PoseMetricsRecord {
    private final Long timestamp;
    private final ImmutableList primaryList;
    private final ImmutableList secondaryList;
    private final ImmutableList tertiaryList;
    private final Integer count;

    /**
     * Values are read through MetricsBuilder's static accessors at construction, so reassigning
     * the builder's fields afterwards does not change this record.
     */
    PoseMetricsRecord(MetricsBuilder metricsBuilder, MetricsHelper metricsHelper) {
        this.timestamp = MetricsBuilder.getTimestamp(metricsBuilder);
        this.primaryList = MetricsBuilder.getPrimaryList(metricsBuilder);
        this.secondaryList = MetricsBuilder.getSecondaryList(metricsBuilder);
        this.tertiaryList = MetricsBuilder.getTertiaryList(metricsBuilder);
        this.count = MetricsBuilder.getCount(metricsBuilder);
    }

    @FieldTag(tag = 2)
    @Nullable
    public final ImmutableList getPrimaryList() {
        return this.primaryList;
    }

    @FieldTag(tag = 3)
    @Nullable
    public final ImmutableList getSecondaryList() {
        return this.secondaryList;
    }

    @FieldTag(tag = 4)
    @Nullable
    public final ImmutableList getTertiaryList() {
        return this.tertiaryList;
    }

    @FieldTag(tag = 5)
    @Nullable
    public final Integer getCount() {
        return this.count;
    }

    /**
     * The timestamp carries tag 1 even though its getter is declared last. The FieldTag numbers 1
     * to 5, not the source order, define each field's identity.
     */
    @FieldTag(tag = 1)
    @Nullable
    public final Long getTimestamp() {
        return this.timestamp;
    }
}
