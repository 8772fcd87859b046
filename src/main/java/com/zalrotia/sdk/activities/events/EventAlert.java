/*
 * Each static helper builds one alert with a Type and posts it on the default EventBus. Only
 * stickyError uses postSticky, so the last such error stays available to subscribers that register
 * later. RestError values pass through toEventAlert, which picks the message and title by
 * priority.
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.NetMetaData;
import restmodule.models.RestError;

/**
 * Spinner, info and error alerts posted through EventBus.
 */
public class EventAlert {
    /**
     * Set only for ERROR alerts: CUSTOM carries a message, while CONNECTION carries none.
     */
    public ErrorType errorType;
    public String message;
    public String title;
    public NetMetaData metaData;
    public Type type;
    /**
     * Copied from the RestError in toEventAlert; it stays 0 for alerts built any other way.
     */
    public int errorCode;
    public String errorKey;

    public EventAlert(Type type) {
        this.type = type;
    }

    public enum ErrorType{
        CUSTOM, CONNECTION
    }

    public enum Type{
        SPINNER_SHOW, SPINNER_HIDE, ERROR, INFO
    }

    public static void spinnerShow(){
        EventAlert eventAlert = new EventAlert(Type.SPINNER_SHOW);
        EventBus.getDefault().post(eventAlert);
    }

    public static void spinnerHide(){
        EventAlert eventAlert = new EventAlert(Type.SPINNER_HIDE);
        EventBus.getDefault().post(eventAlert);
    }

    public static void message(String message){
        EventAlert eventAlert = new EventAlert(Type.INFO);
        eventAlert.title = " ";
        eventAlert.message = message;
        EventBus.getDefault().post(eventAlert);
    }

    public static void error(String message){
        EventAlert eventAlert = new EventAlert(Type.ERROR);
        eventAlert.errorType = ErrorType.CUSTOM;
        eventAlert.message = message;
        EventBus.getDefault().post(eventAlert);
    }

    public static void error(RestError error){
        EventAlert eventAlert = toEventAlert(error, null);
        EventBus.getDefault().post(eventAlert);
    }
    public static void stickyError(NetMetaData netMetaData, RestError error){
        EventAlert eventAlert = toEventAlert(error, netMetaData);
        EventBus.getDefault().postSticky(eventAlert);
    }

    public static void connectionError(){
        EventAlert eventAlert = new EventAlert(Type.ERROR);
        eventAlert.errorType = ErrorType.CONNECTION;
        EventBus.getDefault().post(eventAlert);
    }

    /**
     * Message and title come from the error details when present. Otherwise they come from the
     * plain error string with the title "Warning", or else from generic text with the code: code
     * 500 gives "Unknown error: retrofit 500" titled "Error". The error must be non-null, since it
     * is dereferenced at once.
     */
    public static EventAlert toEventAlert(RestError error, NetMetaData metaData) {
        EventAlert event = new EventAlert(Type.ERROR);
        event.errorType = ErrorType.CUSTOM;

        if (error.getErrorDetails() != null) {
            event.message = error.getErrorDetails().getMessage();
            event.title = error.getErrorDetails().getTitle();
        } else if (error.getError() != null) {
            event.message = error.getError();
            event.title = "Warning";
        } else {
            event.message = "Unknown error: retrofit " + error.getErrorCode();
            event.title = "Error";
        }
        event.metaData = metaData;
        event.errorCode = error.getErrorCode();
        event.errorKey = error.getErrorKey();
        return event;
    }
}
