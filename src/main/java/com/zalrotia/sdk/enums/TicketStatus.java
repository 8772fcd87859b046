/*
 * Maps ticket states to the numeric codes 100, 200 and 300 in both directions, using -1 or null
 * for anything outside that set.
 */
package com.zalrotia.sdk.enums;

public enum TicketStatus {
  OPEN(100), CLOSED(300), PENDING(200);

  public static final int INVALID_STATUS_NUMBER = -1;
  public static final int OPEN_STATUS_NUMBER = 100;
  public static final int PENDING_STATUS_NUMBER = 200;
  public static final int CLOSED_STATUS_NUMBER = 300;

  private int mTicketStatus;

  TicketStatus(int ticketStatus) {
    mTicketStatus = ticketStatus;
  }

  /**
   * Any other number gives null, for example 150 or -1.
   */
  public static TicketStatus getStatus(int statusNumber) {
    if (statusNumber == PENDING_STATUS_NUMBER) {
      return PENDING;
    } else if (statusNumber == CLOSED_STATUS_NUMBER) {
      return CLOSED;
    }
    else if (statusNumber == OPEN_STATUS_NUMBER) {
      return OPEN;
    }
    return null;
  }

  /**
   * A null argument yields INVALID_STATUS_NUMBER, which is -1.
   */
  public static int getStatus(TicketStatus ticketStatus) {
    if (ticketStatus != null) {
      if (ticketStatus == OPEN) {
        return OPEN_STATUS_NUMBER;
      } else if (ticketStatus == PENDING) {
        return PENDING_STATUS_NUMBER;
      } else if (ticketStatus == CLOSED) {
        return CLOSED_STATUS_NUMBER;
      }
    }
    return  INVALID_STATUS_NUMBER;
  }
}
