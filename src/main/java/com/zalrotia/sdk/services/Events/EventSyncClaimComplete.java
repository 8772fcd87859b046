/*
 * Posts an event that pairs a local int claim id with a remote long claim id on the default
 * EventBus. Both fields are public and can be changed by any holder.
 */
package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

public class EventSyncClaimComplete {

    public int localClaimId;
    public long remoteClaimId;

    public EventSyncClaimComplete(int localClaimIdParam, long remoteClaimIdParam) {
        localClaimId = localClaimIdParam;
        remoteClaimId = remoteClaimIdParam;
    }

    public static void post(int localClaimId, long remoteClaimId) {
        EventBus.getDefault().post(new EventSyncClaimComplete(localClaimId, remoteClaimId));
    }
}
