/*
 * Kinds of network connection: Wi-Fi, telephony or unknown.
 */
package com.zalrotia.sdk.enums;

public enum ConnectionInfoEnum {

  WI_FI_CONNECTION,
  TELEPHONY_CONNECTION,
  UNDEFINED_CONNECTION
}
