/*
 * Checked exception for a failed upload. It keeps its own message, error code and error type in
 * mutable fields instead of passing the message to the Exception superclass.
 */
package com.zalrotia.sdk.services.exception;

public class AwsUploadException extends Exception {

    private String mMessage;
    private String mErrorCode;
    private String mErrorType;

    public AwsUploadException(String message, String errorCode, String errorType) {
        this.mMessage = message;
        this.mErrorCode = errorCode;
        this.mErrorType = errorType;
    }

    /**
     * Returns the stored field. The superclass message stays null because the constructor never
     * passes it to super.
     */
    @Override
    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(String errorCode) {
        this.mErrorCode = errorCode;
    }

    public String getErrorType() {
        return mErrorType;
    }

    public void setErrorType(String errorType) {
        this.mErrorType = errorType;
    }

    /**
     * super.toString() prints the class name followed by getMessage(), which is overridden, so the
     * message appears twice in the output.
     */
    @Override
    public String toString() {
        return "Parent: " + super.toString() + "\n" +
                "Message: " + mMessage + "\n" +
                "ErrorCode: " + mErrorCode + "\n" +
                "ErrorType: " + mErrorType + "\n";
    }
}
