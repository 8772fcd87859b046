package com.zalrotia.sdk.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.RemoteMessage;
import com.zalrotia.rsig.ProvidersFirstApp;
import com.zalrotia.sdk.SignedInCustomer;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.services.LvgFcmListenerService;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.IncomingCallActivity;
import com.zalrotia.sdk2.activities.LvgClaimsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The VoIP push rings on the screen in front; answering opens the incoming-call screen,
 * which gets a call session from the server and shows it connected; its End call hangs up, and the
 * server closes the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProvidersFirstApp.class)
public class IncomingCallTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for the whole class, started before any test.
        SignedInCustomer.startServer();
    }

    @Test
    public void pushRingsAndAnswerConnectsTheCall() throws Exception {
        // 101 is the claim id the claims screen later selects.
        Claims claim = SignedInCustomer.signIn("bob.ray@example.com", 101);
        SignedInCustomer.openClaim(claim);
        // setup() resumes the claims screen, so it is the screen in front that the push rings on.
        LvgClaimsActivity claims = Robolectric.buildActivity(LvgClaimsActivity.class).setup().get();
        // the customer's claim stays the current one, as after a tap on it
        Claims.setSelectCurrentTicketId(Claims.getClaimById(101).getId());
        // the phone can play the ringtone
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

        // The alert data carries the caller's sip address. The call state is 1 after the push, 2
        // once connected and 0 after hang-up.
        Robolectric.setupService(LvgFcmListenerService.class).onMessageReceived(
                new RemoteMessage.Builder("rsig@fcm.googleapis.com").addData("alert", "sip:ann.lee@example.com").build());
        assertEquals(1, VoipController.getCallState());

        // The ringing dialog is added by a fragment transaction, and only once that runs can it be
        // found by its tag.
        claims.getSupportFragmentManager().executePendingTransactions();
        DialogFragment ringing = (DialogFragment) claims.getSupportFragmentManager().findFragmentByTag("IncomingCallDialog");
        ((AlertDialog) ringing.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the answer click posted to the main looper, so the activity start is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();

        Intent answered = shadowOf(claims).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), answered.getComponent().getClassName());
        // Built from the recorded intent so the screen gets whatever extras answering put into it.
        IncomingCallActivity call = Robolectric.buildActivity(IncomingCallActivity.class, answered).setup().get();
        TextView status = call.findViewById(R.id.call_status);
        // The call session comes from the server asynchronously, so this polls rather than
        // checking at once.
        SignedInCustomer.waitFor(() -> VoipController.getCallState() == 2);
        assertEquals(call.getString(R.string.call_status_connected), status.getText().toString());
        assertTrue(WebRTCBaseCall.getInstance().isCallActive());

        // Read before hanging up, while the call still holds the session.
        int videoId = WebRTCBaseCall.getInstance().getSessionVideo().getId();

        // its End call ends the call, and the server closes the call's session
        call.findViewById(R.id.endCallBox).performClick();
        assertTrue(call.isFinishing());
        // Hang-up takes effect during the click itself; only the server's closing of the session
        // is awaited.
        assertEquals(0, VoipController.getCallState());
        assertTrue(WebRTCBaseCall.getInstance().isCallFree());
        SignedInCustomer.waitForVideoState(claim, videoId, "stopped");
    }
}
