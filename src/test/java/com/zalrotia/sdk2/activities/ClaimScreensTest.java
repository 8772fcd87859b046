/*
 * Opens the claim detail, share and self-service main screens from their starters, with the app's
 * Net replaced by a RecordingNet. TestApp supplies that Net. Tests read the calls each screen made
 * from net.calls and answer them with net.reply or net.fail. They then idle the main looper so the
 * screen handles the answer. Screens built through open are closed after each test.
 */
package com.zalrotia.sdk2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.FirebaseApp;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.PicassoProvider;
import com.zalrotia.rsig.App;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;
import com.zalrotia.sdk2.activities.starters.StartSelfServiceMainActivity;
import com.zalrotia.sdk2.net.Net;
import com.zalrotia.sdk2.net.RecordingNet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import restmodule.models.BaseModel;
import restmodule.models.ticket.shares.ShareResponse;

/**
 * The claim screens opened from their starters, with the app's Net recording the requests and the
 * test answering them as the server would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ClaimScreensTest.TestApp.class)
public class ClaimScreensTest {

    /**
     * The application for these tests and for ClaimMediaScreensTest; it keeps one RecordingNet for
     * its whole life.
     */
    public static class TestApp extends App {
        final RecordingNet net = new RecordingNet();

        @Override
        public void onCreate() {
            // FirebaseApp is initialised before App.onCreate runs.
            FirebaseApp.initializeApp(this);
            super.onCreate();
        }

        @Override
        public Net getNet() {
            // Every screen that asks the app for its Net gets the recording one.
            return net;
        }
    }

    /**
     * The same instance the application hands to screens, so the test sees every call they make.
     */
    private final RecordingNet net = ((TestApp) RuntimeEnvironment.getApplication()).net;

    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Opens the screen a starter asked for; each is stopped after the test, as leaving it would. */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started(AppCompatActivity from) {
        // Takes the next Intent the activity started and removes it from the queue.
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void claimThatFailsToLoadShowsTheErrorAndCloses() {
        AppCompatActivity list = Robolectric.setupActivity(AppCompatActivity.class);
        StartClaimDetailActivity.starter(list, 7, true);
        LvgClaimDetailActivity screen = open(LvgClaimDetailActivity.class, started(list));
        // Answers the screen's pending call with a 404 error carrying the text that the dialog
        // then shows.
        net.fail(5, 404, "Not found");
        idle();
        // Runs the pending transaction that shows the error dialog, so the dialog can be found by
        // its tag.
        screen.getSupportFragmentManager().executePendingTransactions();

        DialogFragment alert = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(LvgBaseClaimDetailActivity.class.getSimpleName());
        AlertDialog dialog = (AlertDialog) alert.getDialog();
        assertEquals("Not found", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Dismissing the error closes the claim screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shareScreenListsSharesAndSendsValidAddresses() {
        AppCompatActivity claim = Robolectric.setupActivity(AppCompatActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        LvgShareActivity.starter(claim, 7);
        LvgShareActivity screen = open(LvgShareActivity.class, started(claim));
        idle();
        // Opening the screen makes exactly one call, which loads the claim's shares.
        assertEquals(Arrays.asList("shares 7"), net.calls);

        List<ShareResponse> shares = BaseModel.getGson().fromJson("[{\"id\":3,\"recipient_email\":\"x@y.com\"}]",
                new TypeToken<List<ShareResponse>>() {}.getType());
        // The shares reach the screen through this reply; one share gives one list row.
        net.reply(34, shares);
        idle();
        assertEquals(1, ((ListView) screen.findViewById(R.id.shared_lv)).getAdapter().getCount());

        EditText email = screen.findViewById(R.id.email);
        email.setText("ann@mail.com, nope");
        shadowOf(screen).clickMenuItem(R.id.menuShare);
        // A single invalid address puts an error on the field and sends nothing, so there is still
        // only one call.
        assertNotNull(email.getError());
        assertEquals(1, net.calls.size());

        email.setText("ann@mail.com, bob@mail.com");
        ((EditText) screen.findViewById(R.id.message)).setText("hi");
        shadowOf(screen).clickMenuItem(R.id.menuShare);
        // Worked call: the claim, both addresses as a list, then the message text.
        assertEquals("share 7 [ann@mail.com, bob@mail.com] hi", net.calls.get(1));
        net.reply(17, shares);
        idle();
        // After the share is answered, the screen reloads the shares as the third call.
        assertEquals("shares 7", net.calls.get(2));
    }

    @Test
    public void claimScreenWithoutFocusUiIsTheOldOne() {
        AppCompatActivity claims = Robolectric.setupActivity(AppCompatActivity.class);
        LvgConf conf = CommonSingleton.getInstance().getLvgConf();
        // The focus UI is off only while start() chooses the screen; the saved config is then
        // restored so later tests see it unchanged.
        CommonSingleton.getInstance().setLvgConf(new LvgConf.Builder().isFocusUiEnabled(false).build());
        StartSelfServiceMainActivity.start(claims);
        CommonSingleton.getInstance().setLvgConf(conf);
        Intent intent = started(claims);
        assertEquals(OldSelfServiceMainActivity.class.getName(), intent.getComponent().getClassName());

        // the claim screen shows avatars through Picasso, whose provider a phone starts
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Only create() runs, which is enough for the splash view to be inflated.
        OldSelfServiceMainActivity screen = Robolectric.buildActivity(OldSelfServiceMainActivity.class, intent).create().get();
        assertNotNull(screen.findViewById(R.id.rlSplash));
    }
}
