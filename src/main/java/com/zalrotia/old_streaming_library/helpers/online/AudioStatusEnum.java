/*
 * Six audio status constants with int codes 0 to 5 in declaration order.
 */
package com.zalrotia.old_streaming_library.helpers.online;

/**
 * Audio recording status codes.
 */
public enum AudioStatusEnum {

    RECORDING(0),
    PHONE_CALL(1),
    APP_NOT_RECORD_AUDIO(2),
    DISABLE_AUDIO(3),
    USER_RESTRICTED_ACCESS(4),
    INTERNAL_ERROR(5);

    private int status;

    AudioStatusEnum(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Searches the values of com.zalrotia.sdk.helpers.online.AudioStatusEnum and returns the name
     * of the first whose status equals the argument, or null if none does.
     */
    public static String getName(int status) {
        for (com.zalrotia.sdk.helpers.online.AudioStatusEnum stateEnum : com.zalrotia.sdk.helpers.online.AudioStatusEnum.values()) {
            if (stateEnum.getStatus() == status) {
                return stateEnum.name();
            }
        }

        return null;
    }
}
