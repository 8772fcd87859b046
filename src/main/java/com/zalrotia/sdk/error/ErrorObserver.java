/*
 * Receives an error as a throwable, a message, or both.
 */
package com.zalrotia.sdk.error;

public interface ErrorObserver {
    public void handleError(Throwable t);
    public void handleError(String errorMsg);
    public void handleError(String errorMsg, Throwable t);
}
