/*
 * Maps six audio-capture conditions to fixed integer codes 0 to 5, and getName turns a code back
 * into the constant's name.
 */
package com.zalrotia.sdk.helpers.online;

public enum AudioStatusEnum {
    RECORDING(0),
    PHONE_CALL(1),
    APP_NOT_RECORD_AUDIO(2),
    DISABLE_AUDIO(3),
    USER_RESTRICTED_ACCESS(4),
    INTERNAL_ERROR(5);
    private int status;

    AudioStatusEnum(int status){
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Scans the constants in declaration order, so getName(1) returns "PHONE_CALL", and any code
     * outside 0 to 5 returns null.
     */
    public static String getName(int key){
        for ( AudioStatusEnum statusEnum : values()) {
            if (statusEnum.getStatus() == key){
                return statusEnum.name();
            }
        }
        return null;
    }
}
