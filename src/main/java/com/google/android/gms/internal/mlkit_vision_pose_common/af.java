/*
 * Empty public final class with no fields, no methods, and only the default constructor.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

public final class af {
}
