/*
 * Shows a ticket's notes through the base notes screen, using a self-service adapter built from
 * the ticket's customer, and sets the title from the formatted ticket name.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;

import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.adapters.LvgBaseNotesAdapter;
import com.zalrotia.sdk2.adapters.LvgSelfServiceNotesAdapter;

public class LvgNotesViewActivity extends LvgBaseNotesViewActivity {

    @Override
    protected LvgBaseNotesAdapter provideAdapter() {
        return new LvgSelfServiceNotesAdapter(ticketDetailed.getCustomer());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(TextFormatterUtils.ticketName(ticketDetailed));
    }
}
