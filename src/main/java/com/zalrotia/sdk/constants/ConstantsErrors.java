/*
 * Error strings of two kinds: symbolic codes whose values equal their names, and human-readable
 * messages.
 */
package com.zalrotia.sdk.constants;

public class ConstantsErrors
{

    /**
     * Each code's value is its own name, so the logged text and the constant name read the same.
     */
    public static final String ERROR_WRONG_CREDENTIALS = "ERROR_WRONG_CREDENTIALS";
    public static final String ERROR_CAMERA_ALREADY_IN_USE = "ERROR_CAMERA_ALREADY_IN_USE";


    public static final String ERROR_OTHER = "ERROR_OTHER";
    public static final String ERROR_CAMERA_HAS_NO_FLASH = "ERROR_CAMERA_HAS_NO_FLASH";
    public static final String ERROR_INVALID_SURFACE = "ERROR_INVALID_SURFACE";
    public static final String ERROR_STORAGE_NOT_READY = "ERROR_STORAGE_NOT_READY";
    public static final String ERROR_CONFIGURATION_NOT_SUPPORTED = "ERROR_CONFIGURATION_NOT_SUPPORTED";
    public static final String ERROR_CONNECTION_FAILED = "ERROR_CONNECTION_FAILED";

    /**
     * From here on the values are sentences rather than codes, so they differ from their constant
     * names.
     */
    public static final String ERROR_AUTO_FOCUS = "Camera is release, can't set autofocus";
    public static final String ERROR_VIDEO_EQ_HASHES = "Video hashes is not equals";
    public static final String ERROR_CON_WOWZA = "Error connection with wowza, stop stream action - exception";
    public static final String ERROR_TOUCH = "exception in touch screen for focus action";
    public static final String ERROR_INIT_LOC_MANAGER = "Exception in time initialize location manager";
    public static final String ERROR_REG_RECEIVERS = "Exception in time registration receivers";
    public static final String ERROR_RELEASE_RES = "Exception in time release resources";
    public static final String ERROR_TURN_FLASHLIGHT = "Exception in time turn flashlight";


    /**
     * Default texts, each pairing the word DEFAULT with a session or RTSP error label.
     */
    public static final String DEFAULT_SESSION_ERROR = "DEFAULT sessionError";
    public static final String DEFAULT_RTSP_ERROR = "DEFAULT RtspError";
    /**
     * A lower-case key, unlike the upper-case codes above; its value is not an error message.
     */
    public static final String KEY_PASSWORD_EXPIRED = "password_expired";

}
