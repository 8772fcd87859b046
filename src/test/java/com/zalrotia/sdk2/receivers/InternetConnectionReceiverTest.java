/*
 * Robolectric tests that a connectivity broadcast reaches the app's handlers. When a claim screen
 * is open, it reloads its notes count after a note is added on the server. A saved UploadFiles row
 * makes the upload service the next started service. After the splash screen has run, a Wi-Fi
 * change is recorded in CommonSingleton's network info. A shared helper sends the broadcast and
 * idles the main looper, so receivers have run before any assertion.
 */
package com.zalrotia.sdk2.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.zalrotia.PlayServices;
import com.zalrotia.rsig.ProvidersFirstApp;
import com.zalrotia.rsig.activities.SplashActivity;
import com.zalrotia.sdk.SignedInCustomer;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.services.UploadOfflineFileService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.ActivitySearchScreen;
import com.zalrotia.sdk2.activities.SelfServiceMainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Date;

import restmodule.models.ticket.notes.Note;
import restmodule.models.ticket.notes.NoteListRequest;
import restmodule.net.RestManager;

/**
 * The app's connectivity receiver (registered at its start) hands a connectivity change
 * on: the open claim screen reloads the claim, and files waiting for upload go to the uploader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProvidersFirstApp.class, shadows = {PlayServices.Availability.class, PlayServices.InstanceId.class})
public class InternetConnectionReceiverTest {

    // JUnit runs this once before all tests of the class, so the server is up for the
    // SignedInCustomer calls the tests make.
    @BeforeClass
    public static void startServer() throws Exception {
        SignedInCustomer.startServer();
    }

    // After the one-second wait, broadcasts CONNECTIVITY_ACTION with EXTRA_NO_CONNECTIVITY false,
    // which reports that a network is present. Idling the main looper delivers it, so each caller
    // can check the results straight after.
    private static void connectivityChanged() throws InterruptedException {
        // the upload job takes one start a second
        Thread.sleep(1000);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        // the receiver gets it on the main thread
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void claimScreenReloadsTheClaimWhenTheNetworkChanges() throws Exception {
        Claims claim = SignedInCustomer.signIn("bob.ray@example.com", 101);
        CommonSingleton.getInstance().setCurrentTicketId(claim.getId());
        ActivityController<SelfServiceMainActivity> controller = Robolectric.buildActivity(SelfServiceMainActivity.class).setup();
        SelfServiceMainActivity screen = controller.get();
        TextView notes = screen.findViewById(R.id.tvNotesTitle);
        // The notes title shows the layout_notes text until the claim has loaded, so the test
        // waits for that text to change.
        SignedInCustomer.waitFor(() -> !notes.getText().toString().equals(screen.getString(R.string.layout_notes)));
        String shown = notes.getText().toString();
        // A send_note title means no notes, giving 0. Otherwise every non-digit is stripped, so a
        // title reading "Notes (3)" would give 3.
        int count = shown.equals(screen.getString(R.string.send_note)) ? 0 : Integer.parseInt(shown.replaceAll("\\D", ""));

        // the adjuster adds a note meanwhile
        NoteListRequest request = new NoteListRequest();
        Note note = new Note();
        note.setContent("The roof photos came in.");
        note.setCreatedAt(new Date());
        request.notes.add(note);
        // The note is created directly through RestManager, not through the screen. The screen can
        // only show it by reloading the claim after the broadcast.
        RestManager.getTicket().createBulkNote(claim.getTicketId(), request);

        connectivityChanged();
        // The expected title is the notes_count text for one more note; 3 notes before gives the
        // text for 4.
        String reloaded = screen.getString(R.string.notes_count, String.valueOf(count + 1));
        SignedInCustomer.waitFor(() -> notes.getText().toString().equals(reloaded));
        // left as the back button leaves it (it keeps what it showed until it finishes)
        screen.finish();
        // Because finish() was called first, the activity reports isFinishing() while it is
        // paused, stopped and destroyed here.
        controller.pause().stop().destroy();
    }

    @Test
    public void filesWaitingForUploadGoToTheUploader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UploadFiles file = new UploadFiles();
        file.setClaimId(101);
        // Saving one UploadFiles row gives the receiver a file waiting for upload when the
        // broadcast arrives.
        file.save();

        connectivityChanged();
        // getNextStartedService removes and returns the earliest service start not yet taken, and
        // that start must be the upload service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UploadOfflineFileService.class.getName(), started.getComponent().getClassName());
    }

    /** From the start the app also keeps the network's details (for the stream's reports) as the phone changes networks. */
    @Test
    public void afterTheStartTheNewNetworksDetailsAreKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the app's manifest requests before the splash screen is built,
        // so permission checks made during the start pass.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // the start has run once the splash opens the search screen
        assertEquals(ActivitySearchScreen.class.getName(), SignedInCustomer.nextStarted().getComponent().getClassName());

        // the phone joins a Wi-Fi network
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("claims-home");
        // Both the Wi-Fi connection info and the active network are set before the broadcast,
        // since the type and the SSID are the details checked below.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        connectivityChanged();
        // The values are read from CommonSingleton's static network info, which handling the
        // change is expected to have refreshed.
        assertEquals(ConnectivityManager.TYPE_WIFI, CommonSingleton.getNetworkInfo().getNetworkType());
        assertEquals(wifi.getSSID(), CommonSingleton.getNetworkInfo().getWiFiSSIDName());
        splash.pause().stop().destroy();
    }
}
