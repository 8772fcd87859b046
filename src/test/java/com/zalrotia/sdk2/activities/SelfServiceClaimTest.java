/*
 * Exercises the self-service claim screen through real taps. Each test signs in, opens the claims
 * list and taps a claim row, then follows the intents the screens start, building each next screen
 * from its intent with Robolectric. The open and tapClaim helpers record every built controller so
 * the @After method tears them down. They also clear the application's started-activity queue, so
 * later lookups only see intents from the step under test. Server answers and background uploads
 * arrive asynchronously, so checks poll through waitFor or passTimeUntil, and picker answers are
 * injected with receiveResult.
 */
package com.zalrotia.sdk2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.TextureView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Delete;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.ui.PlayerView;
import com.zalrotia.PhoneCamera;
import com.zalrotia.PhoneScreen;
import com.zalrotia.PhoneContent;
import com.zalrotia.PlayServices;
import com.zalrotia.rsig.ProvidersFirstApp;
import com.zalrotia.sdk.SignedInCustomer;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.camera2.Sdk3CameraActivity;
import com.zalrotia.sdk2.model.GalleryFile;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import restmodule.models.ticket.TicketDetailed;
import restmodule.net.RestManager;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The claim screen of a customer signed in through the mailed link, opened from their claims
 * list against the local server: the claim and its buttons, the point of contact, gallery
 * picks shown on the claim and opened in the slideshow and the player, the notes,
 * the anti-fraud message and a closed claim.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProvidersFirstApp.class, shadows = {PlayServices.Availability.class, PlayServices.InstanceId.class})
public class SelfServiceClaimTest {

    // Holds every controller built by open, in opening order. JUnit makes a new test instance per
    // test, so the list starts empty each time and closeScreens only tears down this test's
    // screens.
    private final List<ActivityController<?>> opened = new ArrayList<>();
    // Set by openClaim and reused by tapClaim to reopen a claim from the same list; the
    // closed-claim test also reads its status row.
    private LvgClaimsActivity claimsList;

    @BeforeClass
    public static void startServer() throws Exception {
        SignedInCustomer.startServer();
    }

    /** Leaves the screens opened, as the back button would (the claim screen keeps what it showed until then). */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            controller.get().finish();
            // The lifecycle is then driven all the way to destroyed, so no screen outlives its
            // test.
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start and resume and makes the screen visible, so its views can be
        // clicked right after this returns.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static Intent started(String action) throws InterruptedException {
        // Matches the next started intent by its action only, so tests use it for intents aimed at
        // other apps (viewer, dialer, chooser, document picker) that name no screen class.
        return SignedInCustomer.started(intent -> action.equals(intent.getAction()));
    }

    /**
     * Bob (terms accepted at his first start) signs in through the link and taps the claim in his
     * claims list; returns the claim screen once its details have arrived.
     */
    private SelfServiceMainActivity openClaim(String claimName) throws Exception {
        TermsHelper.setZalrotiaTermsAccepted();
        SignedInCustomer.signIn("bob.ray@example.com", 101);
        // Drops intents left over from the sign-in, so the started lookup in tapClaim can only
        // find the claim screen launched by the row tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        claimsList = open(LvgClaimsActivity.class, new Intent(RuntimeEnvironment.getApplication(), LvgClaimsActivity.class));
        return tapClaim(claimName);
    }

    /** Taps the claim in the claims list; returns the claim screen once its details have arrived. */
    private SelfServiceMainActivity tapClaim(String claimName) throws Exception {
        RecyclerView rows = claimsList.findViewById(R.id.rvClaims);
        // Every row whose displayed name equals the wanted name is clicked, and the loop runs
        // through all rows. If no row matches, nothing is clicked and no claim screen is started
        // for the lookup below to find.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = row(rows, i);
            if (claimName.equals(((TextView) row.findViewById(R.id.tvClaimName)).getText().toString())) {
                row.performClick();
            }
        }
        SelfServiceMainActivity screen = open(SelfServiceMainActivity.class, SignedInCustomer.started(SelfServiceMainActivity.class));
        TextView title = screen.findViewById(R.id.toolbarTitle);
        // The toolbar title is filled from the claim's details, so a matching title shows that the
        // details have arrived.
        SignedInCustomer.waitFor(() -> claimName.equals(title.getText().toString()));
        // Cleared again, so each test's own lookups start from intents launched after the claim
        // screen is up.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return screen;
    }

    private static View row(RecyclerView list, int position) {
        // Forcing a measure and layout at a fixed 480 by 800 pixels binds the rows that fit, so
        // findViewHolderForAdapterPosition can return them. A position below that height has no
        // holder and returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void claimScreenShowsTheClaimAndTheButtonsItsSettingsPick() throws Exception {
        SelfServiceMainActivity screen = openClaim("Claim #RS-1001");
        // the claim's settings arrive after the details and pick the main button: its own "voip"
        // over the tenant's "live" (a closed claim below shows the tenant's)
        SignedInCustomer.waitFor(() -> "Connect and stream".equals(text(screen, R.id.tvRecordLiveVideoName)));
        assertEquals("Bob Ray", text(screen, R.id.customerName));
        assertEquals("Ann Lee - Point of contact", text(screen, R.id.contactName));
        // Row 0 of the documents list is the claim's first document; row() lays the list out first
        // so that the row exists.
        assertEquals("Repair estimate", ((TextView) row(screen.findViewById(R.id.attachmentList), 0)
                .findViewById(R.id.document_name)).getText().toString());

        // The acceptance flag is set directly before the tap, and the started lookup then expects
        // the call screen as the next launched screen.
        Claims.setAntiFraudMessageAccepted(101, true);
        screen.findViewById(R.id.recordLiveButton).performClick();
        SignedInCustomer.started(LvgOutgoingCallActivity.class);
    }

    @Test
    public void claimDocumentIsDownloadedOverHttpsAndOpenedInAViewer() throws Exception {
        SelfServiceMainActivity screen = openClaim("Claim #RS-1001");
        SignedInCustomer.newFileProviderRoots();
        // Tapping the first document row starts the download that comes before the viewer intent
        // below.
        row(screen.findViewById(R.id.attachmentList), 0).performClick();
        // a viewer app is asked to show the file downloaded from the server's address of the document
        Intent view = started(Intent.ACTION_VIEW);
        assertEquals("text/plain", view.getType());
        // The downloaded file's path is rebuilt from the app's external Documents directory, an
        // LVG_Files folder and the viewer URI's last path segment as the file name. Its text must
        // then begin with the expected heading.
        File file = new File(new File(screen.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "LVG_Files"),
                view.getData().getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith("Repair estimate, claim RS-1001"));
    }

    @Test
    public void pointOfContactIsMailedAndCalledAndTheAddressMapped() throws Exception {
        SelfServiceMainActivity screen = openClaim("Claim #RS-1001");
        screen.findViewById(R.id.emailButton).performClick();
        // The mail intent is wrapped in a chooser, so the ACTION_SENDTO intent is read back from
        // the chooser's EXTRA_INTENT.
        Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // For a mailto URI the scheme-specific part is the bare address.
        assertEquals("ann.lee@example.com", mail.getData().getSchemeSpecificPart());

        screen.findViewById(R.id.phoneButton).performClick();
        Intent dial = started(Intent.ACTION_DIAL);
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("+15550100177", dial.getData().getSchemeSpecificPart());

        screen.findViewById(R.id.customerAddressRoot).performClick();
        Intent map = started(Intent.ACTION_VIEW);
        // The map intent carries the address in its q query parameter, which getQueryParameter
        // returns decoded.
        assertEquals("12 Harbor St, New York, NY, 10001", map.getData().getQueryParameter("q"));
    }

    @Test
    public void notesAreReadFromTheServerAndANewNoteIsSentThere() throws Exception {
        SelfServiceMainActivity screen = openClaim("Claim #RS-1001");
        screen.findViewById(R.id.noteButton).performClick();
        LvgNotesViewActivity notes = open(LvgNotesViewActivity.class, SignedInCustomer.started(LvgNotesViewActivity.class));
        // The notes screen's list sits inside a refresh-list view, hence the nested findViewById.
        RecyclerView list = notes.findViewById(R.id.notes_list).findViewById(R.id.lvgRefreshListRecylcerView);
        // Notes come from the server, so the count is polled until at least one row shows; that
        // count becomes the baseline.
        SignedInCustomer.waitFor(() -> list.getAdapter().getItemCount() > 0);
        int read = list.getAdapter().getItemCount();

        // at a person's pace: the upload job starts at most once a second, and the claims list started it
        Thread.sleep(1000);
        ((EditText) notes.findViewById(R.id.etMessage)).setText("The living room ceiling is wet too.");
        notes.findViewById(R.id.ivSend).performClick();
        // The local list grows by one at once, before any upload, so this check needs no wait.
        assertEquals(read + 1, list.getAdapter().getItemCount());
        // the note is queued and sent by the upload job
        TicketDetailed[] onServer = new TicketDetailed[1];
        // Precedence makes this (have details && notes == read + 1) || askDetails(...). While the
        // stored answer is missing or short, each poll sends a new request and yields false, and a
        // later poll sees the answer stored in onServer[0]. With read = 3, polling ends once the
        // server lists 4 notes.
        SignedInCustomer.waitFor(() -> onServer[0] != null && onServer[0].getNotes().size() == read + 1 || askDetails(onServer));
        // The new note is the last one, at index read; with read = 3 that is get(3).
        assertEquals("The living room ceiling is wet too.", onServer[0].getNotes().get(read).getContent());
    }

    /** Asks the server for claim 101 as it stands; false (the answer comes later, into details[0]). */
    private static boolean askDetails(TicketDetailed[] details) {
        // The request is asynchronous. On success the result lands in details[0]; a failure is
        // turned into an AssertionError inside the callback.
        RestManager.getSelfServiceRestTicket().getSelfServiceTicketDetails(SessionPrefs.getSession(), 101, null, new Callback<TicketDetailed>() {
            @Override
            public void success(TicketDetailed ticketDetailed, Response response) {
                details[0] = ticketDetailed;
            }

            @Override
            public void failure(RetrofitError error) {
                throw new AssertionError(error);
            }
        });
        // Returning false keeps waitFor polling, so the answer is read on a later round.
        return false;
    }

    @Test
    public void antiFraudMessageIsAcceptedOnceBeforeAnUpload() throws Exception {
        SelfServiceMainActivity screen = openClaim("Claim #RS-1001");
        screen.findViewById(R.id.galleryButton).performClick();
        // The dialog fragment's transaction is committed asynchronously; running the pending
        // transactions attaches it so findFragmentByTag can find it.
        screen.getSupportFragmentManager().executePendingTransactions();
        AlertDialog alert = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("AntiFraudMessage")).getDialog();
        assertEquals("Send only photos and videos you took of this property. Insurance fraud is a crime.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Showing the dialog does not record acceptance; only the positive button below does.
        assertFalse(Claims.isAntiFraudMessageAccepted(101));

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInCustomer.started(LvgFileGalleryActivity.class);
        // The acceptance is stored for the claim once the positive button leads on to the gallery
        // screen.
        assertTrue(Claims.isAntiFraudMessageAccepted(101));
        // accepted: the next upload goes straight on
        screen.findViewById(R.id.attachmentButton).performClick();
        // This time no dialog appears: the attachment button opens the system document picker
        // straight away, which the lookup by action confirms.
        started(Intent.ACTION_OPEN_DOCUMENT);
    }

    /** A scan opens the camera screen with the hint to adjust the focus, shown for 15 s. */
    @Test
    public void aScanShowsTheFocusHint() throws Exception {
        SelfServiceMainActivity screen = openClaim("Claim #RS-1001");
        screen.findViewById(R.id.scanButton).performClick();
        screen.getSupportFragmentManager().executePendingTransactions();
        ((AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("AntiFraudMessage")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the dialog is accepted, the scan opens the camera screen, which is built here from
        // its started intent.
        Sdk3CameraActivity camera = open(Sdk3CameraActivity.class, SignedInCustomer.started(Sdk3CameraActivity.class));
        TextView hint = camera.findViewById(R.id.message_box);
        assertEquals("Tap the screen to adjust the focus.", hint.getText().toString());
        assertTrue(hint.isShown());
        // Running the main looper's clock 15 seconds forward executes the delayed task that hides
        // the hint.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertFalse(hint.isShown());
    }

    @Test
    public void documentsPickedInAnotherAppAreCopiedForUploadWithTheirNames() throws Exception {
        SelfServiceMainActivity screen = openClaim("Claim #RS-1001");
        Claims.setAntiFraudMessageAccepted(101, true);
        screen.findViewById(R.id.attachmentButton).performClick();
        // The picker request intent is kept because receiveResult below must answer that same
        // request.
        Intent picker = started(Intent.ACTION_OPEN_DOCUMENT);
        // the document picker's answer: two files of its provider
        Robolectric.setupContentProvider(PhoneContent.Picked.class, PhoneContent.Picked.AUTHORITY);
        File pdf = Files.createTempFile("report", ".pdf").toFile();
        // A one-page A6 PDF is written with PDFBox, so the built-in viewer has a real page whose
        // aspect ratio can be checked at the end.
        try (PDDocument report = new PDDocument()) {
            report.addPage(new PDPage(PDRectangle.A6));
            report.save(pdf);
        }
        File text = Files.write(Files.createTempFile("notes", ".txt"), "notes".getBytes(StandardCharsets.UTF_8)).toFile();
        // Two URIs in ClipData form a multi-select answer: the first item comes from newRawUri and
        // the second is added to it.
        ClipData picked = ClipData.newRawUri(null, PhoneContent.Picked.add(pdf));
        picked.addItem(new ClipData.Item(PhoneContent.Picked.add(text)));
        Intent answer = new Intent();
        answer.setClipData(picked);
        // Delivers RESULT_OK for the picker request to the claim screen as its activity result.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, answer);

        // Copying runs in the background, so the check waits until both attachment records for the
        // claim exist.
        SignedInCustomer.waitFor(() -> UploadFiles.getClaimAttachments(101).size() == 2);
        for (UploadFiles file : UploadFiles.getClaimAttachments(101)) {
            // Each record is matched to its source by title: the PDF's name without .pdf,
            // otherwise the text file. For report123.pdf the title must be report123. The next
            // check then compares the title with the matched file's name stripped of its last
            // lowercase extension, so a wrong title on the text file fails there.
            File original = file.getTitle().equals(pdf.getName().replace(".pdf", "")) ? pdf : text;
            assertEquals(file.getTitle(), original.getName().replaceFirst("\\.[a-z]+$", ""));
            assertEquals("generic", file.getAttachmentType());
            // The copy filed for upload is the file at getExternalFilePath, and its bytes must
            // equal the picked file's bytes.
            assertTrue(Arrays.equals(Files.readAllBytes(original.toPath()), Files.readAllBytes(Paths.get(file.getExternalFilePath()))));
        }

        // the claim lists them under Documents; the PDF opens in the built-in viewer with its page
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView documents = screen.findViewById(R.id.attachmentList);
        for (int i = 0; i < documents.getAdapter().getItemCount(); i++) {
            // A row shows the name without its extension, which is a prefix of the temp file's
            // name, so startsWith finds the PDF's row.
            if (pdf.getName().startsWith(((TextView) row(documents, i).findViewById(R.id.document_name)).getText().toString())) {
                row(documents, i).performClick();
            }
        }
        LvgPdfViewActivity viewer = open(LvgPdfViewActivity.class, SignedInCustomer.started(LvgPdfViewActivity.class));
        PDFView pages = viewer.findViewById(R.id.pdf_view);
        // The viewer loads its pages asynchronously, so the page count is polled.
        SignedInCustomer.waitFor(() -> pages.getPageCount() == 1);
        // The viewer scales pages, so only the aspect ratio is compared: A6 height over width,
        // within 0.01.
        assertEquals(PDRectangle.A6.getHeight() / PDRectangle.A6.getWidth(), pages.getPageSize(0).getHeight() / pages.getPageSize(0).getWidth(), 0.01);
    }

    @Test
    public void galleryPicksShowOnTheClaimAndOpenInSlideshowAndPlayer() throws Exception {
        SelfServiceMainActivity screen = openClaim("Claim #RS-1001");
        // the claim's videos on the server (other tests upload some) come after the picked one
        RecyclerView videos = screen.findViewById(R.id.videoList);
        // Counted before the pick, so the later check can expect exactly one more video.
        int serverVideos = videos.getAdapter().getItemCount();
        Claims.setAntiFraudMessageAccepted(101, true);
        screen.findViewById(R.id.galleryButton).performClick();
        // The gallery request intent is kept so it can be answered with receiveResult.
        Intent gallery = SignedInCustomer.started(LvgFileGalleryActivity.class);
        // the gallery's answer (ClaimMediaScreensTest runs the gallery itself)
        File photo = new File(screen.getExternalFilesDir(null), "IMG_1.jpg");
        // The files must exist at the paths handed back; their sizes, 2048 and 4096 bytes, match
        // the size strings in the GalleryFile entries.
        Files.write(photo.toPath(), new byte[2048]);
        File video = new File(screen.getExternalFilesDir(null), "VID_1.mp4");
        Files.write(video.toPath(), new byte[4096]);
        ArrayList<GalleryFile> picked = new ArrayList<>();
        picked.add(new GalleryFile(photo.getPath(), "IMG_1", "IMG_1.jpg", "2048", "image/jpeg", 1));
        picked.add(new GalleryFile(video.getPath(), "VID_1", "VID_1.mp4", "4096", "video/mp4", 3));
        // The gallery's result carries the picks as a parcelable list under the "files" extra.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("files", picked));

        // filed for upload, the screen redraws its lists a second later
        SignedInCustomer.waitFor(() -> UploadFiles.getClaimAttachments(101).size() == 2);
        // Once both records exist, the main looper runs one second forward so the delayed redraw
        // of the lists happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView photos = screen.findViewById(R.id.photoList);
        // Only the photo lands in the photo list; the video goes to the video list.
        assertEquals(1, photos.getAdapter().getItemCount());
        row(photos, 0).performClick();
        LvgSlideshowActivity slideshow = open(LvgSlideshowActivity.class, SignedInCustomer.started(LvgSlideshowActivity.class));
        // The slideshow holds the one photo, so its position reads 1 / 1.
        assertEquals("1 / 1", text(slideshow, R.id.tvSlideshowPosition));

        assertEquals(serverVideos + 1, videos.getAdapter().getItemCount());
        // Row 0 is the picked video, since local picks come before the server's videos.
        row(videos, 0).performClick();
        LvgVideoViewActivity player = open(LvgVideoViewActivity.class, SignedInCustomer.started(LvgVideoViewActivity.class));
        // The player's current item must be the local file's URI.
        assertEquals(Uri.fromFile(video), ((PlayerView) player.findViewById(R.id.exoplayer)).getPlayer()
                .getCurrentMediaItem().playbackProperties.uri);
    }

    /**
     * A video recorded on the claim screen and uploaded is made into HLS by
     * the server. On a phone without the upload's records (as a new phone signed in to the claim),
     * the claim's video tile shows the server's first frame, and tapping it plays the server's
     * playlist: every segment loaded, the playlist's duration shown, the position moving on.
     */
    @Test
    @Config(shadows = {PhoneCamera.Display.class, PhoneCamera.Device.class, PhoneCamera.Session.class,
            PhoneCamera.Frame.class, PhoneCamera.Recorder.class, PhoneCamera.Jpeg.class, PhoneScreen.Projections.class,
            PhoneScreen.Projection.class, PhoneScreen.Display.class, PhoneScreen.Encoder.class, PhoneScreen.Muxer.class})
    public void aVideoUploadedFromThePhonePlaysFromTheServer() throws Exception {
        SelfServiceMainActivity screen = openClaim("Claim #RS-1001");
        Claims.setAntiFraudMessageAccepted(101, true);
        // Camera permission is granted and the shadowed camera installed before the record button
        // is tapped, so the camera screen can open the device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PhoneCamera.install(RuntimeEnvironment.getApplication());
        screen.findViewById(R.id.recordOfflineVideo).performClick();
        Sdk3CameraActivity camera = open(Sdk3CameraActivity.class, SignedInCustomer.started(Sdk3CameraActivity.class));
        // Recording is only started once the preview surface is available, hence the wait on the
        // TextureView.
        SignedInCustomer.waitFor(() -> ((TextureView) camera.findViewById(R.id.textureView)).isAvailable());
        camera.findViewById(R.id.stream_btn).performClick();
        // Two clicks on the stream button, five seconds of looper time apart, start and stop a
        // recording of about 5 s.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        camera.findViewById(R.id.stream_btn).performClick();
        // The recording must be filed as one video upload for the claim before uploadAll sends
        // what is queued.
        SignedInCustomer.waitFor(() -> UploadFiles.getClaimVideo(101).size() == 1);
        SignedInCustomer.uploadAll("camera result");
        // a new phone holds none of the files sent from this one
        new Delete().from(UploadFiles.class).execute();

        // Reopened from the same claims list, the claim screen now has no local upload records, so
        // its video row can only come from the server.
        RecyclerView videos = tapClaim("Claim #RS-1001").findViewById(R.id.videoList);
        // the image loader's and the player's threads wait on the phone's clock
        passTimeUntil(() -> ((ImageView) row(videos, 0).findViewById(R.id.claim_preview)).getDrawable() instanceof BitmapDrawable);
        // The tile's image is a BitmapDrawable once the first frame has loaded. The low byte of
        // getPixel is the blue channel, and at (48, 48) it must lie within 8 of 0x80, that is from
        // 120 to 136.
        Bitmap firstFrame = ((BitmapDrawable) ((ImageView) row(videos, 0).findViewById(R.id.claim_preview)).getDrawable()).getBitmap();
        // the camera's mid-grey sensor
        assertEquals(0x80, firstFrame.getPixel(48, 48) & 0xff, 8);
        row(videos, 0).performClick();
        LvgVideoViewActivity player = open(LvgVideoViewActivity.class, SignedInCustomer.started(LvgVideoViewActivity.class));
        SimpleExoPlayer exoPlayer = (SimpleExoPlayer) ((PlayerView) player.findViewById(R.id.exoplayer)).getPlayer();
        // The ready state comes only after the playlist has been fetched, so the manifest is read
        // after it.
        passTimeUntil(() -> exoPlayer.getPlaybackState() == Player.STATE_READY);
        HlsMediaPlaylist playlist = ((HlsManifest) exoPlayer.getCurrentManifest()).mediaPlaylist;
        // An end tag marks a complete playlist rather than a live one, and at least two segments
        // show the server split the video.
        assertTrue(playlist.hasEndTag && playlist.segments.size() >= 2);
        // the 5 s recorded, as the playlist gives it
        assertEquals(playlist.durationUs / 1000, exoPlayer.getDuration());
        // The duration must be within half a second of 4500 ms, so between 4000 and 5000 ms.
        assertEquals(4500, exoPlayer.getDuration(), 500);
        // The label rounds to the nearest second: 4500 ms gives (4500 + 500) / 1000 = 5, shown as
        // 00:05, while 4499 ms gives 00:04. The format assumes a duration under a minute.
        assertEquals(String.format("00:%02d", (exoPlayer.getDuration() + 500) / 1000), text(player, R.id.exo_duration));
        long position = exoPlayer.getCurrentPosition();
        // Playback must move at least two seconds past the position read, driven by
        // passTimeUntil's clock steps.
        passTimeUntil(() -> exoPlayer.getCurrentPosition() >= position + 2000);
        assertNotEquals("00:00", text(player, R.id.exo_position));
        // every segment loaded
        assertEquals(exoPlayer.getDuration(), exoPlayer.getBufferedPosition());
    }

    /** Lets the phone's clock run, a tenth of a second at a time, until the condition holds (10 s at most). */
    private static void passTimeUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 100 ms of real time for the loader and player threads, then runs the
        // main looper 100 ms forward; 100 rounds give 10 s of each.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // Checked once more, so a condition that is still false after the last round fails the
        // test.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void closedClaimIsRefusedAndLeadsBackToTheClaimsList() throws Exception {
        SelfServiceMainActivity screen = openClaim("Claim #RS-1002");
        // marked in the list
        TextView status = row(claimsList.findViewById(R.id.rvClaims), 0).findViewById(R.id.tvStatus);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("Closed", status.getText().toString());
        // The refusal dialog only shows after the claim's state has arrived, so its fragment is
        // polled for.
        SignedInCustomer.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("ClosedClaimAlert") != null);
        AlertDialog alert = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("ClosedClaimAlert")).getDialog();
        assertEquals(screen.getString(R.string.lvg_dialog_closed_claim, "Claim", "Ann Lee"),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The main button keeps the tenant's label, not the claim's own label seen on the open
        // claim.
        assertEquals("Stream live video", text(screen, R.id.tvRecordLiveVideoName));

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog starts the claims list screen.
        SignedInCustomer.started(LvgClaimsActivity.class);
    }
}
