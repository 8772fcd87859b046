/*
 * Abstract base for demonstration managers: it holds two flags that callers set and subclasses can
 * read, and declares the start-stream and resume hooks.
 */
package com.zalrotia.sdk.helpers.online.stream.demonstration;

public abstract class BaseDemonstrationManager {
    protected boolean ignoreShowResumeStreamDialog;
    protected boolean reset;

    public void setIgnoreShowResumeStreamDialog(boolean ignoreShowResumeStreamDialog) {
        this.ignoreShowResumeStreamDialog = ignoreShowResumeStreamDialog;
    }

    public boolean isIgnoreShowResumeStreamDialog() {
        return ignoreShowResumeStreamDialog;
    }

    /**
     * The ignoreReset argument is stored in the field named reset.
     */
    public void setIgnoreReset(boolean ignoreReset) {
        this.reset = ignoreReset;
    }

    public abstract void onStartStream();
    public abstract void onResume();
}
