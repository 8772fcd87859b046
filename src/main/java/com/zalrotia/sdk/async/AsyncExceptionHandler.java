/*
 * Receives the exception thrown by background work; LvgAsyncTask calls it from doInBackground.
 */
package com.zalrotia.sdk.async;

public interface AsyncExceptionHandler {
    void onError(Exception exception);
}
