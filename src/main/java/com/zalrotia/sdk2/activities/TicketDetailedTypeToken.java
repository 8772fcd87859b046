/*
 * Gson TypeToken that captures TicketDetailed as its type and keeps a reference to the
 * claim-detail activity that created it.
 */
package com.zalrotia.sdk2.activities;

import com.google.gson.reflect.TypeToken;

import restmodule.models.ticket.TicketDetailed;

class TicketDetailedTypeToken extends TypeToken<TicketDetailed> {

    final LvgBaseClaimDetailActivity activity;

    TicketDetailedTypeToken(LvgBaseClaimDetailActivity activity) {
        super();
        this.activity = activity;
    }
}
