/*
 * Message texts for SDK configuration values that are invalid.
 */
package com.zalrotia.sdk.constants;

/**
 * Contains exception messages of sdk.
 *
 */
public class Exceptions {
    public final static String INCORRECT_COPYRIGHT_EXCEPTION = "Incorrect company copyright. Perhaps value is null or empty.";
    /**
     * Names -1 as the rejected value for a logo resource id.
     */
    public final static String INCORRECT_COMPANY_LOGO_RESOURCE_EXCEPTION = "Incorrect company logo resource. Perhaps value is equal -1.";
    public final static String INCORRECT_API_TOKEN_EXCEPTION = "Incorrect api token. Perhaps value is null or empty.";
}
