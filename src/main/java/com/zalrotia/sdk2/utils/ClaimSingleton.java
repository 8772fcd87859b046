/*
 * Process-wide holder for one TicketDetailed. It is created lazily on the first getInstance call
 * and shared by every caller that reads or replaces the claim.
 */
package com.zalrotia.sdk2.utils;

import restmodule.models.ticket.TicketDetailed;

public class ClaimSingleton {

    private static volatile ClaimSingleton instance;

    private ClaimSingleton() {
    }

    public static synchronized ClaimSingleton getInstance() {
        if (instance == null) {
            instance = new ClaimSingleton();
        }
        return instance;
    }

    /**
     * Null until setClaim runs; each call replaces the previous value for all holders of the
     * instance.
     */
    private TicketDetailed claim;

    public TicketDetailed getClaim() {
        return claim;
    }

    public void setClaim(TicketDetailed claim) {
        this.claim = claim;
    }
}
