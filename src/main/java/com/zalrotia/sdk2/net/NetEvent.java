/*
 * Immutable pair of request metadata and response payload posted on the EventBus; the
 * package-private constructor means only classes in this package create events.
 */
package com.zalrotia.sdk2.net;

import restmodule.models.NetMetaData;

/**
 * Event of response by network queries
 */
public class NetEvent {
    private final NetMetaData metaData;
    private final Object payload;

    NetEvent(NetMetaData metaData, Object payload) {
        this.metaData = metaData;
        this.payload = payload;
    }

    public NetMetaData getMetaData() {
        return metaData;
    }

    public Object getPayload() {
        return payload;
    }
}
