// Stand-in for OpenTok's com.opentok.android.OpentokError (the OpenTok Android SDK is not served).
package com.opentok.android;

/**
 * An error reported to a session, publisher or subscriber listener.
 */
public class OpentokError {

    public enum Domain {
        SessionErrorDomain,
        PublisherErrorDomain
    }

    public enum ErrorCode {
        InvalidSessionId,
        AuthorizationFailure,
        SessionNotConnected
    }

    private final Domain errorDomain;
    private final ErrorCode errorCode;
    private final String message;
    private final Exception exception;

    OpentokError(Domain errorDomain, ErrorCode errorCode, String message, Exception exception) {
        this.errorDomain = errorDomain;
        this.errorCode = errorCode;
        this.message = message;
        this.exception = exception;
    }

    public Domain getErrorDomain() {
        return errorDomain;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The cause, or null when the error has none.
     */
    public Exception getException() {
        return exception;
    }
}
