/*
 * Abstract fluent builder: each setter returns the builder so calls can chain, and build produces
 * a SettingsConfig.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

public abstract class SettingsOptions {
    public abstract SettingsOptions setEnabled(boolean isEnabled);
    public abstract SettingsOptions setCount(int count);
    public abstract SettingsConfig build();
}
