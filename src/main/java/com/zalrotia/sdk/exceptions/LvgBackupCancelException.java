/*
 * Checked exception whose message is returned unchanged by both getMessage and toString, without
 * the class-name prefix that Throwable.toString adds.
 */
package com.zalrotia.sdk.exceptions;

public class LvgBackupCancelException extends Exception {

    private String mMessage;

    public LvgBackupCancelException(String msg) {
        super(msg);
        this.mMessage = msg;
    }

    @Override
    public String toString() {
        return mMessage;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }
}
