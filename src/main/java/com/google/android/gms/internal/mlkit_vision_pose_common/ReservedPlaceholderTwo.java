/*
 * Declares a public final class with no declared fields, constructors or methods.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

public final class ReservedPlaceholderTwo {}
