package com.zalrotia.sdk2.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.AppRunner;
import com.zalrotia.PhoneCamera;
import com.zalrotia.PhoneContent;
import com.zalrotia.PlayServices;
import com.zalrotia.sdk.SignedInCustomer;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.ui.SpinnerDialog;
import com.zalrotia.sdk2.App;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.camera2.Sdk3CameraActivity;
import com.zalrotia.sdk2.activities.deeplink.LvgOpenLinkActivity;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.geofence.GeofenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import restmodule.models.profile.UserProfile;
import restmodule.net.RestManager;

/**
 * The enterprise screens as myClaim joins them: the local server mails an assignee the link to
 * their assignment; opened on a phone where someone else is signed in, the link asks to switch
 * accounts. Continuing opens the claim (workflow, edit, share); cancelling keeps the signed-in
 * user and opens their claims list (its map), whose drawer opens their profile; an accepted
 * assignment's arrival is notified.
 */
@RunWith(AppRunner.Phone.class)
@Config(application = App.class, shadows = {PlayServices.Availability.class, PlayServices.InstanceId.class, PhoneCamera.Display.class,
        PhoneCamera.Device.class, PhoneCamera.Session.class, PhoneCamera.Frame.class, PhoneCamera.Recorder.class, PhoneCamera.Jpeg.class})
public class EnterpriseClaimsTest {

    // Every screen open() builds goes here, so closeScreens can take each one down after the test.
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        SignedInCustomer.startServer();
    }

    /** A new process: no claim handed to the claim screen yet, no geofencing yet; the app's permissions granted; the phone's camera. */
    @Before
    public void setUp() throws ReflectiveOperationException {
        // Static state survives between tests in one JVM. Clearing it makes each test start as a
        // fresh process would.
        LvgBaseClaimDetailActivity.claimId = null;
        // The field is read by reflection and set to null on the class (a static field takes no
        // target object), so a new GeofenceManager gets made.
        Field geofencing = GeofenceManager.class.getDeclaredField("instance");
        geofencing.setAccessible(true);
        geofencing.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Injection.injectPermissions());
        PhoneCamera.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // The lifecycle is run in order (pause, then stop, then destroy), as the platform
            // would when a screen goes away.
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Opens the next screen of one of these classes the app starts, once it starts it (others are passed by). */
    private Activity next(Class<?>... screens) throws Exception {
        Intent next = SignedInCustomer.started(screens);
        // The class comes from the started intent's component, so whichever of the given screens
        // the app started is built with that same intent.
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    private <T extends Activity> T next(Class<T> screen) throws Exception {
        // The cast can't fail: the one-class next only returns a screen of that class.
        return screen.cast(next(new Class<?>[]{screen}));
    }

    /** The newest link the server mailed to this address. */
    private static String mailedLink(String to) throws Exception {
        // Stays null when nothing was mailed to the address.
        String link = null;
        for (String line : SignedInCustomer.outbox()) {
            // Later matches overwrite earlier ones, so the newest mail wins; the link is taken
            // from the first "http" to the end of the line.
            if (line.contains(" to " + to + ": ")) {
                link = line.substring(line.indexOf("http"));
            }
        }
        return link;
    }

    private static AlertDialog dialog(AppCompatActivity activity, String tag) {
        // Dialog fragments are committed asynchronously; running pending transactions lets
        // findFragmentByTag see one just shown.
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null until a dialog fragment with that tag exists, so it can be polled.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /** Opens a mailed link on the phone and answers the switch-account question. */
    private LvgOpenLinkActivity openLink(String link, int answer) throws InterruptedException {
        LvgOpenLinkActivity screen = open(LvgOpenLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        SignedInCustomer.waitFor(() -> dialog(screen, "ChangeSessionDialog") != null);
        // The answer is a DialogInterface button constant, such as BUTTON_POSITIVE to switch
        // accounts or BUTTON_NEGATIVE to keep the current user.
        dialog(screen, "ChangeSessionDialog").getButton(answer).performClick();
        return screen;
    }

    /** Carl opens his assignment link on a phone where a customer is signed in, switches to his account, agrees to the terms. */
    private LvgClaimDetailActivity carlsAssignment() throws Exception {
        return assignment(mailedLink("carl.moss@example.com"));
    }

    /** An assignee opens the link to their assignment on a phone where a customer is signed in, switches to their account, agrees to the terms. */
    private LvgClaimDetailActivity assignment(String link) throws Exception {
        SignedInCustomer.signIn("bob.ray@example.com", 101);
        openLink(link, DialogInterface.BUTTON_POSITIVE);
        // the agreement screen first, unless the terms were accepted on this phone before
        Activity shown = next(LvgDisclaimerActivity.class, LvgClaimDetailActivity.class);
        if (shown instanceof LvgDisclaimerActivity) {
            shown.findViewById(R.id.agree_box).performClick();
            shown = next(LvgClaimDetailActivity.class);
        }
        LvgClaimDetailActivity claim = (LvgClaimDetailActivity) shown;
        // The claim is fetched after the screen opens; claimDetailed stays null until it arrives.
        SignedInCustomer.waitFor(() -> claim.claimDetailed != null);
        return claim;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the shown views with this id under the view, in order. */
    private static List<String> texts(View view, int id, List<String> into) {
        // Hidden views are skipped; the tree is walked depth-first, so texts come in layout order.
        if (view.getId() == id && view instanceof TextView && view.isShown()) {
            into.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), id, into);
        }
        return into;
    }

    /** Slides the workflow slider to its end, as a finger does, and waits for the next step (none: the job button). */
    private static void slide(LvgClaimDetailActivity claim, String nextStep) throws InterruptedException {
        SeekBar seekBar = claim.findViewById(R.id.slider_seekbar);
        // Jumping straight to the maximum is what sends the step.
        seekBar.setProgress(seekBar.getMax());
        // A null nextStep means the last step was sent, so the wait is for the complete-job button
        // instead of a new slider label.
        SignedInCustomer.waitFor(() -> nextStep == null ? claim.findViewById(R.id.completeJobBtn).isShown()
                : nextStep.equals(text(claim, R.id.claimSliderLabel)));
    }

    @Test
    public void assignmentLinkLeadsThroughTheClaimWorkflow() throws Exception {
        LvgClaimDetailActivity claim = carlsAssignment();
        assertEquals(104, (int) claim.claimDetailed.getId());
        assertEquals("Accept the assignment", text(claim, R.id.claimSliderLabel));

        // each step is sent once, and the claim comes back at the next one
        slide(claim, "Confirm your arrival");
        slide(claim, "Complete the inspection");
        slide(claim, null);
        claim.findViewById(R.id.completeJobBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btYes).performClick();
        SignedInCustomer.waitFor(() -> "Closed".equals(text(claim, R.id.claimStatus)));
        assertTrue(!claim.findViewById(R.id.completeJobBtn).isShown() && !claim.findViewById(R.id.claimSliderBox).isShown());
        // a step sent twice would be refused by the server, and its error shown
        claim.getSupportFragmentManager().executePendingTransactions();
        // Any dialog fragment still attached here would be an error dialog.
        assertTrue(claim.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DialogFragment));
        // and no step's spinner is left over the screen
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof SpinnerDialog && d.isShowing()));
    }

    @Test
    public void cancellingTheSwitchShowsTheSignedInUsersClaimsByDateAndByLocation() throws Exception {
        carlsAssignment();
        openLink(mailedLink("ann.lee@example.com"), DialogInterface.BUTTON_NEGATIVE);
        LvgMainActivity main = next(LvgMainActivity.class);
        SignedInCustomer.waitFor(() -> rows(main).contains("Claim #RS-1004"));
        List<String>[] shown = new List[]{rows(main)};
        // Carl's claims, newest first: among them the one he owns (assigned to Ann), then his own assignment
        assertTrue(shown[0].toString(), shown[0].indexOf("Claim #RS-1005") >= 0
                && shown[0].indexOf("Claim #RS-1005") < shown[0].indexOf("Claim #RS-1004"));
        // RS-1001 is the customer's claim from before the switch; it isn't the signed-in user's.
        assertTrue(shown[0].toString(), !shown[0].contains("Claim #RS-1001"));

        // by location: the phone's location services on, in New York; the claims within reach, nearest first
        AppRunner.location(RuntimeEnvironment.getApplication(), 40.76, -73.97);
        SignedInCustomer.waitFor(() -> LvgLocationManager.getCurrentLocation() != null);
        main.findViewById(R.id.sorting_switch).performClick();
        SignedInCustomer.waitFor(() -> rows(main).equals(Arrays.asList("Claim #RS-1004", "Claim #RS-1002")));
    }

    @Test
    public void aClaimsMarkerOnTheListsMapShowsItsInfoWindowWhichOpensTheClaim() throws Exception {
        carlsAssignment();
        openLink(mailedLink("ann.lee@example.com"), DialogInterface.BUTTON_NEGATIVE);
        LvgMainActivity main = next(LvgMainActivity.class);
        // the listed claims' markers, each at its claim's place: RS-1005's in Chicago
        View map = main.findViewById(R.id.map);
        // A one-element array, so the lambda can hand out the marker it found.
        View[] marker = new View[1];
        // Markers are found by content description, "marker " plus the place's latitude and
        // longitude to two decimals.
        SignedInCustomer.waitFor(() -> (marker[0] = find(map, "marker 41.88,-87.63")) != null);
        // one each (a claim another test makes may add its own)
        List<String> markers = new ArrayList<>();
        descriptions(map, "marker ", markers);
        for (String place : Arrays.asList("marker 40.73,-73.99", "marker 40.75,-73.98", "marker 41.88,-87.63")) {
            // Each place is counted exactly once. Other markers may also be present; only
            // duplicates of these fail.
            assertEquals(place, 1, Collections.frequency(markers, place));
        }
        tap(marker[0]);
        // its info window: the claim's number and status; tapping it opens the claim, whose own map marks it
        assertEquals("Claim #RS-1005", text(main, R.id.claim_info_number));
        assertEquals("ASSIGNED", text(main, R.id.claim_status_pin));
        tap(main.findViewById(R.id.claim_info_number));
        LvgClaimDetailActivity claim = next(LvgClaimDetailActivity.class);
        SignedInCustomer.waitFor(() -> claim.claimDetailed != null && find(claim.findViewById(R.id.map), "marker 41.88,-87.63") != null);
        assertEquals(105, (int) claim.claimDetailed.getId());
    }

    @Test
    public void anAcceptedAssignmentsArrivalIsNotifiedAndTheNotificationOpensTheClaim() throws Exception {
        // Ann's assignment (RS-1005, in Chicago): the link the server mailed her at its start
        String mailed = SignedInCustomer.outbox().stream().filter(line -> line.contains(" to ann.lee@example.com: ")).findFirst().get();
        LvgClaimDetailActivity claim = assignment(mailed.substring(mailed.indexOf("http")));
        assertEquals(105, (int) claim.claimDetailed.getId());
        slide(claim, "Confirm your arrival");
        // back on her list, the accepted assignment gets its arrival fence
        openLink(mailedLink("carl.moss@example.com"), DialogInterface.BUTTON_NEGATIVE);
        next(LvgMainActivity.class);

        // the phone at the claim (its fixes go on until the fence is kept): the notification, which opens the claim
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The location is set again on every poll, so fixes keep coming until the notification
        // shows up.
        SignedInCustomer.waitFor(() -> {
            AppRunner.location(RuntimeEnvironment.getApplication(), 41.88, -87.63);
            return notifications.getActiveNotifications().length > 0;
        });
        StatusBarNotification[] shown = notifications.getActiveNotifications();
        // The last active notification is taken.
        Notification arrived = shown[shown.length - 1].getNotification();
        assertEquals("Arrived at claim 105", arrived.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sending the content intent is what a tap on the notification does; it starts the claim
        // screen.
        arrived.contentIntent.send();
        LvgClaimDetailActivity opened = next(LvgClaimDetailActivity.class);
        SignedInCustomer.waitFor(() -> opened.claimDetailed != null);
        assertEquals(105, (int) opened.claimDetailed.getId());
    }

    /** The claim numbers of every row of the claims list, shown or scrolled off. */
    private static List<String> rows(LvgMainActivity main) {
        RecyclerView list = main.findViewById(R.id.lvgRefreshListRecylcerView);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // With no adapter yet the list is empty.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each position is bound to a fresh view holder, so rows scrolled off screen are read
            // too.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            rows.add(((TextView) row.itemView.findViewById(R.id.number_of_ticket)).getText().toString());
        }
        return rows;
    }

    @Test
    public void newClaimFromTheListGoesToItsCaptureAndAClaimIsEdited() throws Exception {
        carlsAssignment();
        openLink(mailedLink("ann.lee@example.com"), DialogInterface.BUTTON_NEGATIVE);
        LvgMainActivity main = next(LvgMainActivity.class);
        // Waits until at least two claim rows are shown, so the list has loaded.
        SignedInCustomer.waitFor(() -> texts(main.getWindow().getDecorView(), R.id.number_of_ticket, new ArrayList<>()).size() >= 2);

        // a claim of the list is edited from its screen, and shows the change when it comes back
        LvgClaimDetailActivity claim = carlsClaimFromTheList(main, "Claim #RS-1004");
        shadowOf(claim).clickMenuItem(R.id.action_edit);
        LvgNewClaimActivity edit = next(LvgNewClaimActivity.class);
        ((EditText) edit.findViewById(R.id.last_name_input)).setText("Stone-Hart");
        edit.findViewById(R.id.submit_claim).performClick();
        // The claim screen picks up the edited last name once it is back in front.
        SignedInCustomer.waitFor(() -> "Eve Stone-Hart".equals(text(claim, R.id.customerName)));

        // the new claim, made on the server, is captured at once; back from the camera, its screen shows
        newClaim(main, "Gus", "Finch", "RS-2001", "3 Bay Rd", "Boston", "02110").onBackPressed();
        LvgClaimDetailActivity created = next(LvgClaimDetailActivity.class);
        SignedInCustomer.waitFor(() -> "Gus Finch".equals(text(created, R.id.customerName)));
    }

    @Test
    public void aClaimMadeOfflineGoesUpWhenTheNetworkReturnsAndItsScreenFollowsIt() throws Exception {
        carlsAssignment();
        openLink(mailedLink("ann.lee@example.com"), DialogInterface.BUTTON_NEGATIVE);
        LvgMainActivity main = next(LvgMainActivity.class);
        // the screens under the list close (Carl's claim screen would take the claim screens' refresh)
        List<ActivityController<?>> below = opened.subList(0, opened.size() - 1);
        below.forEach(screen -> screen.pause().stop().destroy());
        below.clear();
        // the phone's network away: no active network, and the app's connections are refused
        AppRunner.network(RuntimeEnvironment.getApplication(), false);
        Sdk3CameraActivity camera = newClaim(main, "Hal", "Reed", "RS-2002", "5 Elm St", "Salem", "01970");
        // a photo of it, saved before the camera is left
        int saved = UploadFiles.getTotalUploadingFile();
        camera.findViewById(R.id.snapshot_btn).performClick();
        SignedInCustomer.waitFor(() -> UploadFiles.getTotalUploadingFile() == saved + 1);
        camera.onBackPressed();
        LvgClaimDetailActivity created = next(LvgClaimDetailActivity.class);
        SignedInCustomer.waitFor(() -> "Hal Reed".equals(text(created, R.id.customerName)));
        int localId = created.claimDetailed.getId();
        // the network returns: the claim goes up, and its screen shows it under its new id, no spinner left over it
        SignedInCustomer.aSecondLater();
        AppRunner.network(RuntimeEnvironment.getApplication(), true);
        // A claim made offline gets a local id; it changes once the server has the claim.
        SignedInCustomer.waitFor(() -> created.claimDetailed.getId() != localId);
        assertTrue(!Claims.getClaimById(created.claimDetailed.getId()).isLocal());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof SpinnerDialog && d.isShowing()));
    }

    @Test
    public void aPicturePickedOnTheProfileBecomesTheUsersPictureOnTheServer() throws Exception {
        carlsAssignment();
        openLink(mailedLink("ann.lee@example.com"), DialogInterface.BUTTON_NEGATIVE);
        LvgMainActivity main = next(LvgMainActivity.class);
        // the drawer's header (the avatar and its frame) opens the profile; the avatar asks another app for a picture
        ((View) main.findViewById(R.id.profile_avatar).getParent()).performClick();
        LvgProfileActivity profile = open(LvgProfileActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        profile.findViewById(R.id.profile_avatar).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // the picker's answer: a photo of its provider
        Robolectric.setupContentProvider(PhoneContent.Picked.class, PhoneContent.Picked.AUTHORITY);
        // A few fixed bytes; the server's copy is compared with them byte for byte.
        byte[] photo = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        Uri picked = PhoneContent.Picked.add(Files.write(Files.createTempFile("me", ".jpg"), photo).toFile());
        // The picker's result is delivered as if the other app had returned it.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        SignedInCustomer.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof SpinnerDialog && d.isShowing()));

        // the server's profile of Carl names the picture, and serves it there
        UserProfile carl = SignedInCustomer.answer(callback -> RestManager.getUser().getUserProfile("8", callback));
        try (InputStream served = new URL("https://" + carl.getImageAvatar().getUrl()).openStream()) {
            assertArrayEquals(photo, served.readAllBytes());
        }
    }

    /** Fills the list's new-claim form (a claim in Massachusetts) and submits it; the camera the app opens for it. */
    private Sdk3CameraActivity newClaim(LvgMainActivity main, String firstName, String lastName, String number,
                                        String address, String city, String zip) throws Exception {
        main.findViewById(R.id.new_claim_btn).performClick();
        LvgNewClaimActivity form = next(LvgNewClaimActivity.class);
        ((EditText) form.findViewById(R.id.first_name_input)).setText(firstName);
        ((EditText) form.findViewById(R.id.last_name_input)).setText(lastName);
        ((EditText) form.findViewById(R.id.external_ticket_id_input)).setText(number);
        ((EditText) form.findViewById(R.id.address_input)).setText(address);
        ((EditText) form.findViewById(R.id.city_input)).setText(city);
        ((EditText) form.findViewById(R.id.state_input)).setText("MA");
        ((EditText) form.findViewById(R.id.zip_input)).setText(zip);
        form.findViewById(R.id.submit_claim).performClick();
        return next(Sdk3CameraActivity.class);
    }

    private LvgClaimDetailActivity carlsClaimFromTheList(LvgMainActivity main, String name) throws Exception {
        // A one-element array, so the lambda can hand out the row it found.
        View[] row = new View[1];
        SignedInCustomer.waitFor(() -> (row[0] = find(main.getWindow().getDecorView(), name)) != null);
        tap(row[0]);
        LvgClaimDetailActivity claim = next(LvgClaimDetailActivity.class);
        SignedInCustomer.waitFor(() -> claim.claimDetailed != null);
        return claim;
    }

    /** The content descriptions starting with the prefix of the views under this one. */
    private static void descriptions(View view, String prefix, List<String> into) {
        if (view.getContentDescription() != null && view.getContentDescription().toString().startsWith(prefix)) {
            into.add(view.getContentDescription().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            descriptions(((ViewGroup) view).getChildAt(i), prefix, into);
        }
    }

    /** Taps the view as a finger does: the nearest clickable one of it and its parents. */
    private static void tap(View view) {
        // The view or one of its parents must be clickable; the walk climbs to the first one that
        // is.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The shown view under this one with this text or content description. */
    private static View find(View view, String text) {
        // Matches text (any CharSequence) or content description, only on shown views; the walk is
        // depth-first and the first match wins.
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.equals(String.valueOf(view.getContentDescription()))) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void sharingAClaimMailsTheRecipientALinkToIt() throws Exception {
        LvgClaimDetailActivity claim = carlsAssignment();
        // The earlier link is kept, so the share can be shown to mail a new one.
        String before = mailedLink("ann.lee@example.com");
        shadowOf(claim).clickMenuItem(R.id.action_share);
        LvgShareActivity share = next(LvgShareActivity.class);
        ((EditText) share.findViewById(R.id.email)).setText("ann.lee@example.com");
        ((EditText) share.findViewById(R.id.message)).setText("Please have a look");
        shadowOf(share).clickMenuItem(R.id.menuShare);
        SignedInCustomer.waitFor(() -> texts(share.getWindow().getDecorView(), R.id.customerN, new ArrayList<>()).contains("Ann Lee"));

        // the recipient's link opens the shared claim (here, on Carl's phone, after switching to Ann)
        String link = mailedLink("ann.lee@example.com");
        assertTrue(!link.equals(before));
        openLink(link, DialogInterface.BUTTON_POSITIVE);
        LvgClaimDetailActivity shared = next(LvgClaimDetailActivity.class);
        SignedInCustomer.waitFor(() -> shared.claimDetailed != null);
        assertEquals(104, (int) shared.claimDetailed.getId());
    }
}
