package com.zalrotia.sdk2.net;

import com.zalrotia.sdk.activities.events.EventAlert;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import restmodule.models.NetMetaData;

/**
 * The app's Net with the claim and share requests recorded instead of sent; a test answers a
 * recorded request as the server would, through the sticky NetEvent the screens wait for.
 */
public class RecordingNet extends SelfServiceNetManager {

    public final List<String> calls = new ArrayList<>();
    /**
     * Keyed by request id, so a second request with the same id replaces the first and only the
     * latest one can be answered.
     */
    private final Map<Integer, NetMetaData> pending = new HashMap<>();

    private void record(NetMetaData metaData, String call) {
        calls.add(call);
        pending.put(metaData.getRequestId(), metaData);
    }

    /** Posts the reply to the last request with this id. */
    public void reply(int requestId, Object payload) {
        // Sticky, so a screen that registers with the bus after the reply still gets it. An id
        // with no pending request posts null metadata.
        EventBus.getDefault().postSticky(new NetEvent(pending.remove(requestId), payload));
    }

    /** Fails the last request with this id as Rest.processUIError reports an HTTP error. */
    public void fail(int requestId, int errorCode, String message) {
        EventAlert alert = new EventAlert(EventAlert.Type.ERROR);
        alert.errorType = EventAlert.ErrorType.CUSTOM;
        alert.errorCode = errorCode;
        alert.message = message;
        // The alert carries the request's metadata, so only the screen that made this request
        // takes it as its own failure.
        alert.metaData = pending.remove(requestId);
        EventBus.getDefault().postSticky(alert);
    }

    @Override
    public void getTicketDetails(NetMetaData metaData, int ticketId) {
        record(metaData, "details " + ticketId);
    }

    @Override
    public void getTicketShares(NetMetaData metaData, int id) {
        record(metaData, "shares " + id);
    }

    @Override
    public void createTicketShares(NetMetaData metaData, int ticketId, ArrayList<String> emails, String comment) {
        record(metaData, "share " + ticketId + " " + emails + " " + comment);
    }
}
