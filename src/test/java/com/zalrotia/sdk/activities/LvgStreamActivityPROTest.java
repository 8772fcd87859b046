package com.zalrotia.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.rsig.ProvidersFirstApp;
import com.zalrotia.sdk.SignedInCustomer;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.stream.WebRTCVideoStream;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The stream screen opens as the claim screen's live button opens it; its stream button
 * gets a live session from the server, the session connects and the camera's stream is published;
 * leaving the screen with Back ends the stream, and the server closes its session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProvidersFirstApp.class)
public class LvgStreamActivityPROTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The server must be up before the application reads zalrotia.server.
        SignedInCustomer.startServer();
    }

    /** Opens the stream screen as the claim screen's live button (SelfServiceMainActivity.liveStreaming) does. */
    private static ActivityController<LvgStreamActivityPRO> openStreamScreen() throws Exception {
        // Ticket 101 must be a claim in the server's stubs.
        Claims claim = SignedInCustomer.signIn("bob.ray@example.com", 101);
        SignedInCustomer.openClaim(claim);
        AppCompatActivity claimScreen = Robolectric.setupActivity(AppCompatActivity.class);
        // SDK3_STREAM is what makes the screen's uiStream a WebRTCVideoStream, the cast in the
        // first test.
        LvgStreamActivityPRO.start(claimScreen, 300, new StreamActivityConf.Builder()
                .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM).build(), claim.getId(), WorkStatus.ONLINE_MODE);

        // The live button starts the screen for a result, so the start is read from that list.
        Intent started = shadowOf(claimScreen).getNextStartedActivityForResult().intent;
        assertEquals(LvgStreamActivityPRO.class.getName(), started.getComponent().getClassName());
        ActivityController<LvgStreamActivityPRO> controller = Robolectric.buildActivity(LvgStreamActivityPRO.class, started).setup();
        // the screen's buttons take no taps in their first 1.5 s (elapsed time starts near 0 here)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return controller;
    }

    @Test
    public void liveButtonOpensStreamThatConnectsAndPublishes() throws Exception {
        ActivityController<LvgStreamActivityPRO> controller = openStreamScreen();
        LvgStreamActivityPRO stream = controller.get();
        assertNotNull(stream.findViewById(R.id.publisher_view));

        stream.findViewById(R.id.stream_btn).performClick();
        // This cast holds only for the SDK3_STREAM configuration chosen in openStreamScreen.
        WebRTCVideoStream videoStream = (WebRTCVideoStream) stream.uiStream;
        SignedInCustomer.waitFor(() -> videoStream.getStreamState() == StreamState.STREAMING);
        assertTrue(CommonSingleton.getInstance().isStreaming());
        assertNotNull(CommonSingleton.getInstance().getVideo());

        // The id is taken while streaming, to check the video's state on the server afterwards.
        int videoId = CommonSingleton.getInstance().getVideo().getId();

        // leaving the screen with Back stops the stream: the session disconnects, and the server closes it
        stream.onBackPressed();
        // onBackPressed only finishes the screen. The lifecycle that ends the stream is run by
        // hand next.
        assertTrue(stream.isFinishing());
        controller.pause().stop().destroy();
        SignedInCustomer.waitFor(() -> videoStream.getStreamState() == StreamState.NOT_STREAM);
        assertFalse(CommonSingleton.getInstance().isStreaming());
        // The claim is looked up afresh by its ticket id.
        SignedInCustomer.waitForVideoState(Claims.getClaimById(101), videoId, "stopped");
    }

    /**
     * The speed test of the stream screen publishes the camera into a session of its own
     * and subscribes to that stream; after its 32 s it shows the measured bandwidth (no camera
     * frames come here, so it finds it insufficient).
     */
    @Test
    public void speedTestRunsItsLoopbackSessionToAResult() throws Exception {
        ActivityController<LvgStreamActivityPRO> streamController = openStreamScreen();
        LvgStreamActivityPRO stream = streamController.get();
        stream.findViewById(R.id.btnSdk3SpeedTest).performClick();
        // This is the speed-test screen's intent.
        Intent started = shadowOf(stream).getNextStartedActivity();
        // The stream screen is left paused and stopped, as when covered by another screen, and is
        // destroyed at the end.
        streamController.pause().stop();
        ActivityController<LvgSpeedTestActivity> controller = Robolectric.buildActivity(LvgSpeedTestActivity.class, started).setup();
        LvgSpeedTestActivity speedTest = controller.get();

        speedTest.findViewById(R.id.start_btn).performClick();
        TextView result = speedTest.findViewById(R.id.result_txt);
        // its 32 s start when its session connects, after the server's precall reply (real time) is back
        SignedInCustomer.waitFor(() -> ShadowLog.getLogsForTag("Zalrotia").stream()
                .anyMatch(log -> log.msg.endsWith("SessionListener onConnected")));
        // The test is running when its view shows and the result is still hidden.
        SignedInCustomer.waitFor(() -> speedTest.findViewById(R.id.speed_test_view).isShown() && result.getVisibility() == View.GONE);
        // 33 s of looper time outlasts the test's 32 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(33));
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals(speedTest.getString(R.string.speedtest_insufficient_bandwidth), result.getText().toString());
        controller.pause().stop().destroy();
        streamController.destroy();
    }

    /**
     * In a debug build the stream screen shows its debug button; the debug screen it opens
     * offers a zip of the database and logs to another app, as a content address of the app's file
     * provider.
     */
    @Test
    public void inADebugBuildTheDebugScreenSharesTheLogsZip() throws Exception {
        // The flag is set before the screen opens, so the screen shows its debug button.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Clearing the roots makes FileProvider resolve them for this test's folders.
        SignedInCustomer.newFileProviderRoots();
        ActivityController<LvgStreamActivityPRO> streamController = openStreamScreen();
        LvgStreamActivityPRO stream = streamController.get();
        assertTrue(stream.findViewById(R.id.btnOpenDebugActivity).isShown());
        stream.findViewById(R.id.btnOpenDebugActivity).performClick();
        Intent started = shadowOf(stream).getNextStartedActivity();
        streamController.pause().stop();
        ActivityController<LvgDebugActivity> controller = Robolectric.buildActivity(LvgDebugActivity.class, started).setup();

        controller.get().findViewById(R.id.btnTestEmail).performClick();
        Intent share = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", zip.getScheme());
        // The zip's authority resolves to a provider the app declares, so another app can open it.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider(zip.getAuthority(), 0));
        controller.pause().stop().destroy();
        streamController.destroy();
    }
}
