package com.google.android.gms.internal.mlkit_vision_pose_common;

import androidx.annotation.Nullable;

/**
 * Class with no fields that overrides both equals and hashCode.
 */
public final class o4_2 {

    @Override
    public final boolean equals(@Nullable Object obj) {
        throw null;
    }

    @Override
    public final int hashCode() {
        throw null;
    }
}
