/*
 * Pairs a sync failure category with the Retrofit error that caused it. It is a plain value
 * object, not a Throwable, so it is passed to handlers rather than thrown; both fields are set
 * once in the constructor and only read afterwards.
 */
package com.zalrotia.sdk.services.exception;

import retrofit.RetrofitError;

public class SyncOfflineDataError {

    private SyncOfflineDataError.SyncType syncType;
    /**
     * Stored exactly as given; the constructor does no null check.
     */
    private RetrofitError retrofitError;

    public RetrofitError getRetrofitError() {
        return retrofitError;
    }

    public SyncOfflineDataError.SyncType getSyncType() {
        return syncType;
    }

    public SyncOfflineDataError(SyncOfflineDataError.SyncType syncType, RetrofitError retrofitError) {
        this.syncType = syncType;
        this.retrofitError = retrofitError;
    }

    /**
     * Each constant carries human-readable text for its failure kind, read through getErrorText.
     * The constants cover ticket creation, status updates, job completion and notes.
     */
    public enum SyncType {
        ERROR_TICKET("Ticket creation failure"),
        ERROR_TICKET_FROM_OTHER_TENANT("Ticket creation failure, user from other tenant"),
        ERROR_TICKET_NO_USER_AUTH("Ticket creation failure, user not registry"),
        ERROR_TICKET_SYNC_TASK("Ticket status and update failure"),
        ERROR_TICKET_JOB_COMPLETE("Ticket job complete sync failure"),
        ERROR_TICKET_NOTES("Ticket notes sync failure");

        private String errorText;

        public String getErrorText() {
            return errorText;
        }

        SyncType(String errorText) {
            this.errorText = errorText;
        }
    }
}
