/*
 * Drives the outgoing call screen against the local server, which is started once for the class. A
 * claim is signed in and opened, and the screen's static start helper is called from a bare
 * activity. The intent that helper launches is read back and given to Robolectric to build the
 * call screen. The test then polls for the connected status, checks the shared call instance and
 * the controller state, and clicks hang-up to check that both return to their idle values.
 */
package com.zalrotia.sdk2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.rsig.ProvidersFirstApp;
import com.zalrotia.sdk.SignedInCustomer;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk2.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Contact;
import restmodule.models.ticket.TicketDetailed;

/**
 * The call screen opens as the claim screen's call button opens it, gets a call session
 * (the contact's phone as its SIP participant) from the server and shows it connected; hanging up
 * ends the call and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProvidersFirstApp.class)
public class LvgOutgoingCallActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        SignedInCustomer.startServer();
    }

    @Test
    public void callConnectsAndHangUpEndsIt() throws Exception {
        Claims claim = SignedInCustomer.signIn("bob.ray@example.com", 101);
        TicketDetailed details = SignedInCustomer.openClaim(claim);

        // as SelfServiceMainActivity.startOutgoingCall starts it for the claim's point of contact
        AppCompatActivity claimScreen = Robolectric.setupActivity(AppCompatActivity.class);
        Contact contact = UserProfile.castToContact(details.getPointOfContact());
        String displayName = TextFormatterUtils.contactDisplayedName(contact);
        LvgOutgoingCallActivity.start(claimScreen, claim, details, contact.getPhone(), displayName,
                contact.getContactType(), contact.getUserProfile());
        // start does not build the screen itself. The intent it hands to the claim screen is read
        // back and passed to buildActivity, which is how the call screen receives the claim,
        // number, name, type and profile.
        Intent started = shadowOf(claimScreen).getNextStartedActivity();
        ActivityController<LvgOutgoingCallActivity> controller = Robolectric.buildActivity(LvgOutgoingCallActivity.class, started).setup();
        LvgOutgoingCallActivity call = controller.get();
        assertEquals(displayName, ((TextView) call.findViewById(R.id.officer_name)).getText().toString());

        TextView status = call.findViewById(R.id.call_status);
        // The connected status only shows after the server's answer, so the check is polled
        // through waitFor rather than asserted right after setup.
        SignedInCustomer.waitFor(() -> call.getString(R.string.call_status_connected).equals(status.getText().toString()));
        assertTrue(WebRTCBaseCall.getInstance().isCallActive());
        // During the connected call the controller's state value must be 2, and after hang-up it
        // must be back to 0.
        assertEquals(2, VoipController.getCallState());

        call.findViewById(R.id.endCallBox).performClick();
        // No wait precedes these checks, so the click itself must finish the screen and free the
        // shared call before it returns.
        assertTrue(call.isFinishing());
        assertTrue(WebRTCBaseCall.getInstance().isCallFree());
        assertEquals(0, VoipController.getCallState());
    }
}
