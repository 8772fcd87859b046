/*
 * Type strings that AuditMobileConnectivityLog writes into each connectivity audit entry. These
 * values are what gets recorded, so changing one changes the stored data.
 */
package com.zalrotia.sdk.log.audit3.mobile;

public class AuditMobileConnectivityType {
    public static final String START_STREAM = "start_stream";
    public static final String STOP_STREAM = "stop_stream";
    public static final String SPEED_TEST = "speed_test";
    public static final String ADJUST_BROADCAST_QUALITY = "adjust_broadcast_quality";
    public static final String START_VOIP_CALL = "start_voip_call";
    public static final String STOP_VOIP_CALL = "stop_voip_call";
    /**
     * The stored value is "take_photo", which differs from the constant's name.
     */
    public static final String TAKE_SNAPSHOT = "take_photo";
    public static final String ENTER_BACKGROUND = "enter_background";
    public static final String ENTER_FOREGROUND = "enter_foreground";
    public static final String START_PHONE_CALL = "start_phone_call";
    public static final String STOP_PHONE_CALL = "stop_phone_call";
}
