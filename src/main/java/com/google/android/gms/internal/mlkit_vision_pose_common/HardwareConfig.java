/*
 * Lists hardware configurations, each carrying an integer exposed through getNumber; fromValue
 * maps an integer back to its constant.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

public enum HardwareConfig implements ValueEnum {
  HARDWARE_CONFIG_UNKNOWN(0),
  HARDWARE_CONFIG_CPU(1),
  HARDWARE_CONFIG_CPU_GPU(2);

  private final int value;

  HardwareConfig(int i) {
    this.value = i;
  }

  /**
   * Scans values() in a loop. Any number without a match, such as 7 or -1, falls back to
   * HARDWARE_CONFIG_UNKNOWN, while 2 returns HARDWARE_CONFIG_CPU_GPU.
   */
  public static HardwareConfig fromValue(int i) {
    for (HardwareConfig hardwareConfig : values()) {
      if (hardwareConfig.value == i) {
        return hardwareConfig;
      }
    }
    return HARDWARE_CONFIG_UNKNOWN;
  }

  @Override
  public final int getNumber() {
    return value;
  }
}
