/*
 * Checked exception whose getMessage and toString both return exactly the message passed in.
 */
package com.zalrotia.sdk.exceptions;

public class LvgConfException extends Exception {

    private String mMessage;

    public LvgConfException(String msg) {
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
