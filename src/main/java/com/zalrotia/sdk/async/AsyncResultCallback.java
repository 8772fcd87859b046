/*
 * Receives the background result; LvgAsyncTask invokes it from onPostExecute when the run
 * succeeds.
 */
package com.zalrotia.sdk.async;

public interface AsyncResultCallback<T> {
    void onResultReceived(T result);
}
