package com.google.android.gms.internal.mlkit_vision_pose_common;

/**
 * Final class with no fields or methods, so it holds no state.
 */
public final class nh {
}
