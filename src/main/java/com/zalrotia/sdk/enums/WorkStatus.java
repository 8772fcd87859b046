/*
 * Two-state working mode mapped to a boolean both ways: true is online and false is offline.
 */
package com.zalrotia.sdk.enums;

public enum WorkStatus {
  OFFLINE_MODE(false), ONLINE_MODE(true);

  private boolean value;

  WorkStatus(boolean value) {
    this.value = value;
  }

  public boolean getValue() {
    return value;
  }

  public static WorkStatus getStatus(boolean status)
  {
    return status ? ONLINE_MODE : OFFLINE_MODE;
  }
}
