/*
 * Holds two flags and declares the resume and start-stream hooks that subclasses implement around
 * a running demonstration.
 */
package com.zalrotia.old_streaming_library.helpers.online.stream.demonstration;

public abstract class BaseDemonstrationManager {

    protected boolean ignoreShowResumeStreamDialog;
    protected boolean reset;

    public void setIgnoreShowResumeStreamDialog(boolean value) {
        this.ignoreShowResumeStreamDialog = value;
    }

    public boolean isIgnoreShowResumeStreamDialog() {
        return ignoreShowResumeStreamDialog;
    }

    /**
     * Writes the reset field; when it is true, the display manager leaves the demonstration
     * running.
     */
    public void setIgnoreReset(boolean value) {
        this.reset = value;
    }

    public abstract void onResume();
    public abstract void onStartStream();

}
