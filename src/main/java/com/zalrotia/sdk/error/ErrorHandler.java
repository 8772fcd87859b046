/*
 * Singleton hub that keeps the latest error message and throwable and passes them to registered
 * ErrorObserver instances. setError logs the message, prints the stack trace, stores both values
 * and then calls notifyObservers. notifyObservers picks the handleError overload that matches
 * which of the two values are non-null. setErrorWithLog stores nothing: it sends each message and
 * then the throwable to every observer as separate calls.
 */
package com.zalrotia.sdk.error;

import android.text.TextUtils;

import com.zalrotia.sdk.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ErrorHandler implements ErrorObservable {

    /**
     * Created lazily by the first getInstance call and then reused.
     */
    private static ErrorHandler sErrorHandler;

    private List<ErrorObserver> mObservers = new ArrayList<>();
    private String mErrorMsg;
    private Throwable mThrowable;

    private ErrorHandler() {
    }

    public static final ErrorHandler getInstance() {
        if (sErrorHandler == null) {
            sErrorHandler = new ErrorHandler();
        }

        return sErrorHandler;
    }

    @Override
    public void registerObserver(ErrorObserver o) {
        // An observer registered twice is kept only once, so it gets one call per error.
        if (!mObservers.contains(o)) {
            mObservers.add(o);
        }
    }

    @Override
    public void removeObserver(ErrorObserver o) {
        if (mObservers.contains(o)) {
            mObservers.remove(o);
        }
    }

    @Override
    public void notifyObservers() {
        // Nothing is sent when both values are null; for example, setError(null, null) stores two
        // nulls and returns here.
        if (mObservers.isEmpty() || (mThrowable == null && mErrorMsg == null)) {
            return;
        }

        for (ErrorObserver o : mObservers) {
            if (mThrowable != null && mErrorMsg != null) {
                o.handleError(mErrorMsg, mThrowable);
            } else if (mThrowable != null && mErrorMsg == null) {
                o.handleError(mThrowable);
            } else if (mThrowable == null && mErrorMsg != null) {
                o.handleError(mErrorMsg);
            }
        }
    }

    public void setError(Throwable t, String errorMsg) {
        if (!TextUtils.isEmpty(errorMsg)) {
            Log.e("ErrorHandler", errorMsg);
        }
        if (t != null) {
            t.printStackTrace();
        }
        mThrowable = t;
        mErrorMsg = errorMsg;
        notifyObservers();
    }

    public void setErrorWithLog(Throwable t, String... errorMsgs) {
        if (!mObservers.isEmpty()) {
            for (ErrorObserver o : mObservers) {

                for (String errorMsg : errorMsgs) {
                    o.handleError(errorMsg);
                }

                o.handleError(t);

            }
        }
    }
}
