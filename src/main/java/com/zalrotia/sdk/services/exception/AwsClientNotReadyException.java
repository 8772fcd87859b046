/*
 * Checked exception with a fixed message, raised when the AWS client cannot be used.
 */
package com.zalrotia.sdk.services.exception;

public class AwsClientNotReadyException extends Exception {

    public AwsClientNotReadyException() {
        super("Aws client not ready, LvgSetting not contain AWS setting or network error");
    }
}
