/*
 * Checked exception with a fixed default message, or with a wrapped ENetworkError as its cause.
 */
package com.zalrotia.sdk.exceptions;

import restmodule.ENetworkError;

public class LvgDeepLinkException extends Exception {

    public LvgDeepLinkException() {
        super("DeepLink error");
    }

    public LvgDeepLinkException(ENetworkError e) {
        super(e);
    }
}
