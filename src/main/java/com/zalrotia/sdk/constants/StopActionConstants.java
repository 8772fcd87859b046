/*
 * Declares no members and holds no constants.
 */
package com.zalrotia.sdk.constants;

public class StopActionConstants {
}
