/*
 * Checks that the trades screen, built from the intent its starter sends for an empty claim, lists
 * ten trades.
 */
package com.zalrotia.sdk2.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.starters.Sdk3CameraStarterTest;

import restmodule.models.ticket.TicketDetailed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The trades screen opened by its starter for a claim. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Sdk3CameraStarterTest.TestApp.class)
public class LvgTradeActivityTest {

    @Test
    public void aFreshTradesScreenShowsTheTenTrades() {
        // Any set-up AppCompatActivity is enough as the context the starter launches from.
        AppCompatActivity claimScreen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LvgTradeActivity.starter(claimScreen, new TicketDetailed(), false);
        // Robolectric records the started intent without launching it, so it is read back here and
        // handed to the trades screen by hand, carrying the starter's extras.
        Intent started = shadowOf(claimScreen).getNextStartedActivity();

        // setup() runs create, start and resume, so the list has its adapter before the count is
        // read.
        ActivityController<LvgTradeActivity> controller = Robolectric.buildActivity(LvgTradeActivity.class, started).setup();
        RecyclerView trades = controller.get().findViewById(R.id.rvTrades);
        assertEquals(10, trades.getAdapter().getItemCount());
        // Ending the lifecycle lets the screen's teardown code run within the test.
        controller.pause().stop().destroy();
    }
}
