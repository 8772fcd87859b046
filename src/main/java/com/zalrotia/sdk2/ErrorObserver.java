/*
 * Forwards SDK error callbacks to Firebase Crashlytics. Messages become log lines and throwables
 * become recorded non-fatal exceptions; the combined form does both, logging the message first.
 */
package com.zalrotia.sdk2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ErrorObserver implements com.zalrotia.sdk.error.ErrorObserver {


    @Override
    public void handleError(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    @Override
    public void handleError(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    @Override
    public void handleError(String message, Throwable throwable) {
        FirebaseCrashlytics.getInstance().log(message);
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }
}
