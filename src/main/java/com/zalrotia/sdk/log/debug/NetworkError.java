/*
 * Simulated HTTP failures used to inject network errors in debug mode. Each constant holds a
 * status code, a response body and a display label. Debug stores the selected constant by name(),
 * so renaming a constant breaks any setting already saved. Several constants share 401 and differ
 * only in their body.
 */
package com.zalrotia.sdk.log.debug;

public enum NetworkError {
    BAD_REQUEST(400, "{\"error\":\"Bad Request\"}", "400 - Bad Request"),
    /**
     * This body is plain text, unlike the JSON bodies of the other 401 variants.
     */
    UNAUTHORIZED(401, "Intercepted --- 401", "401 - Unauthorized"),
    UNAUTHORIZED_QUERY(401, "{\"error\":\"Unauthorized query\"}", "401 - Unauthorized-Query"),
    UNAUTHORIZED_ACCOUNT_DISABLED(401, "{\"error\":\"Account disabled\"}", "401 - Unauthorized-Account-Disabled"),
    UNAUTHORIZED_WRONG_CREDENTIALS(401, "{\"error\":\"Wrong credentials\"}", "401 - Unauthorized-Wrong-Credentials"),
    UNAUTHORIZED_UNAUTHORIZED_USER(401, "{\"error\":\"Unauthorized user\"}", "401 - Unauthorized-User"),
    UNAUTHORIZED_UNAUTHORIZED_APPLICATION(401, "{\"error\":\"Unauthorized application\"}", "401 - Unauthorized-Application"),
    UNAUTHORIZED_UNAUTHORIZED_USAGE(401, "{\"error\":\"Unauthorized usage\"}", "401 - Unauthorized-Usage"),
    UNAUTHORIZED_AUTHENTICATION_EXPIRED(401, "{\"error\":\"Authentication expired\"}", "401 - Unauthorized-Authentication-Expired"),
    UNPROCESSABLE_ENTITY(422, "Intercepted --- 422", "422 - Unprocessable Entity"),
    /**
     * The body is built from joined literals into one JSON object with a nested error_details
     * object.
     */
    UPGRADE_REQUIRED(426, "{\"error\":\"Update Required\", \"error_details\":" +
            "{ \"title\":\"Expired application\", \"message\":" +
            "\"Expired application\" }}", "426 - Upgrade Required"),
    INTERNAL_SERVER_ERROR(500, "Intercepted --- 500", "500 - Internal Server Error");
    private String errorMessage;
    private int errorNumber;
    private String errorName;

    /**
     * The parameters come in the order code, body, label, which is not the order the fields are
     * declared in.
     */
    NetworkError(int errorNumber, String errorMessage, String errorName) {
        this.errorNumber = errorNumber;
        this.errorMessage = errorMessage;
        this.errorName = errorName;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns the label, such as "400 - Bad Request". name() still gives "BAD_REQUEST", and that
     * is what Debug saves.
     */
    @Override
    public String toString() {
        return errorName;
    }


}
