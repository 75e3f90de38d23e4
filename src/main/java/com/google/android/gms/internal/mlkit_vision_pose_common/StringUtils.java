package com.google.android.gms.internal.mlkit_vision_pose_common;

/**
 * Empty public final class with no fields or methods.
 */
public final class StringUtils {
}
