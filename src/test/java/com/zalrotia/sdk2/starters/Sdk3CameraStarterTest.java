/*
 * Robolectric test of Sdk3CameraStarter.start with a saved claim and an SDK3 stream configuration.
 * The starter must select the claim, store the work status, and start Sdk3CameraActivity for a
 * result under the given request code. The test then builds that activity from the started intent.
 * It checks that the activity hosts a Camera2Fragment and shows clickable stream and snapshot
 * buttons. A TestApp subclass of the program's App initializes Firebase before the app starts.
 */
package com.zalrotia.sdk2.starters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import camera2.Camera2Fragment;

import com.google.firebase.FirebaseApp;
import com.zalrotia.rsig.App;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.camera2.Sdk3CameraActivity;

import restmodule.models.setting.LvgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The claim screen's "take photo / record" path: the starter selects the claim and opens the SDK3
 * camera screen for a result, which hosts the camera and shows its record and photo controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Sdk3CameraStarterTest.TestApp.class)
public class Sdk3CameraStarterTest {

    /** The program's application; Robolectric does not run the provider that starts Firebase. */
    public static class TestApp extends App {
        @Override
        public void onCreate() {
            // initializeApp runs before super.onCreate(), so any Firebase use during the app's
            // start already finds the default app.
            FirebaseApp.initializeApp(this);
            super.onCreate();
        }
    }

    @Test
    public void theCameraScreenOpensForTheClaimWithItsControls() {
        // the claim screen has loaded the server's settings
        CommonSingleton.getInstance().setServerSetting(new LvgSettings());
        CommonSingleton.getInstance().setBatteryLevel(80);
        Claims claim = new Claims();
        claim.setTicketId(7);
        // Saving gives the claim its row id, and that id, not the ticket id 7, is what the starter
        // receives and what getSelectCurrentTicketId must return.
        claim.save();
        // A bare AppCompatActivity is enough as the caller, since the test reads only what it
        // started for a result.
        AppCompatActivity claimScreen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StreamActivityConf conf = new StreamActivityConf.Builder()
                .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM)
                .build();

        new Sdk3CameraStarter().start(claimScreen, 1003, conf, claim.getId(), WorkStatus.OFFLINE_MODE);

        assertEquals(claim.getId(), Claims.getSelectCurrentTicketId());
        assertEquals(WorkStatus.OFFLINE_MODE, CommonSingleton.getInstance().getAppWorkStatus());
        // This returns the request made through startActivityForResult, holding both the request
        // code and the intent.
        ShadowActivity.IntentForResult started = shadowOf(claimScreen).getNextStartedActivityForResult();
        assertEquals(1003, started.requestCode);
        assertEquals(Sdk3CameraActivity.class.getName(), started.intent.getComponent().getClassName());

        // Building the camera activity from the starter's own intent hands it every extra the
        // starter put there.
        ActivityController<Sdk3CameraActivity> controller =
                Robolectric.buildActivity(Sdk3CameraActivity.class, started.intent).setup();
        Sdk3CameraActivity camera = controller.get();
        assertTrue(camera.getSupportFragmentManager().findFragmentById(R.id.camera2_container) instanceof Camera2Fragment);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.stream_btn).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.snapshot_btn).getVisibility());
        assertTrue(camera.findViewById(R.id.snapshot_btn).isClickable());
        controller.pause().stop().destroy();
    }
}
