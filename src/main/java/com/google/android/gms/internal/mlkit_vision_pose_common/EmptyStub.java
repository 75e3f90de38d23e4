/*
 * Declares a package-private class with no members, which can be subclassed within this package.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

class EmptyStub {}
