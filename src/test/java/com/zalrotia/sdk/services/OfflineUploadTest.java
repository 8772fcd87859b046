package com.zalrotia.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.ar.core.Device;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrotia.PhoneCamera;
import com.zalrotia.PhoneScreen;
import com.zalrotia.ar.ArActivity;
import com.zalrotia.rsig.ProvidersFirstApp;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.SignedInCustomer;
import com.zalrotia.sdk.db.model.AuditFiles;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.LvgSyncFilesActivity;
import com.zalrotia.sdk2.activities.camera2.Sdk3CameraActivity;
import com.zalrotia.sdk2.helpers.AttachmentHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import restmodule.models.Session;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.attachment.Attachment;
import restmodule.models.ticket.photos.Photo;

/**
 * The background upload against the local server and its S3 stand-in: files the camera saved
 * and scanned, the sync screen that follows them and the audit trail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProvidersFirstApp.class, shadows = {PhoneCamera.Display.class, PhoneCamera.Device.class, PhoneCamera.Session.class,
        PhoneCamera.Frame.class, PhoneCamera.Recorder.class, PhoneCamera.Jpeg.class})
public class OfflineUploadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        SignedInCustomer.startServer();
    }

    /** The phone's camera, which the app may use. */
    @Before
    public void camera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PhoneCamera.install(RuntimeEnvironment.getApplication());
    }

    /**
     * A photo, a video and a scanned page (a photo taken as an attachment) the
     * camera screen saved for a claim are uploaded by the upload service (the demonstration, photo and
     * attachment records, the files into the uploading bucket, the uploads reported complete), and
     * the claim's details on the server then list them as downloadable.
     */
    @Test
    public void photosAndAVideoTakenOfflineAreUploadedToTheClaim() throws Exception {
        Claims claim = SignedInCustomer.signIn("bob.ray@example.com", 101);
        TicketDetailed before = SignedInCustomer.openClaim(claim);

        savePhoto(UploadFiles.TYPE_PHOTO);
        // the phone upright, its camera's sensor turned 90°: the photo stands upright too
        BitmapFactory.Options photo = new BitmapFactory.Options();
        photo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(UploadFiles.getUploadingFilesByClaimId(101).get(0).getFilePath(), photo);
        assertTrue(photo.outWidth + "x" + photo.outHeight, photo.outHeight > photo.outWidth);
        recordVideo(claim);
        savePhoto(UploadFiles.TYPE_ATTACHMENTS);

        // the claim screen's result handler starts the upload; the system runs the service it starts
        SignedInCustomer.uploadAll("camera result");

        TicketDetailed after = SignedInCustomer.openClaim(claim);
        List<Photo> photos = after.getPhotos();
        assertEquals(before.getPhotos().size() + 1, photos.size());
        assertTrue(photos.get(photos.size() - 1).isReady());
        assertEquals(before.getVideos().size() + 1, after.getVideos().size());
        List<Attachment> attachments = after.getAttachments();
        assertEquals(before.getAttachments().size() + 1, attachments.size());
        assertEquals("jpg", attachments.get(attachments.size() - 1).getFileExtension());
        assertTrue(attachments.get(attachments.size() - 1).isReady());
    }

    /**
     * A document larger than one upload part (picked through the document picker) goes to
     * the bucket in parts; the server takes the upload as complete only if the joined parts match
     * the file's checksum.
     */
    @Test
    public void aLargeDocumentIsUploadedInParts() throws Exception {
        Claims claim = SignedInCustomer.signIn("bob.ray@example.com", 101);
        int attachmentsBefore = SignedInCustomer.openClaim(claim).getAttachments().size();
        File document = new File(RuntimeEnvironment.getApplication().getFilesDir(), "survey.pdf");
        byte[] content = new byte[BaseUploadService.PART_SIZE * 2 + 1000];
        new Random(7).nextBytes(content);
        Files.write(document.toPath(), content);
        // as SaveHelper keeps a picked document
        AttachmentHelper.saveAttachmentInfoToDatabase(claim, document.getPath(), "survey.pdf", "generic", null, "pdf", "application/pdf");

        SignedInCustomer.uploadAll("SaveHelper - add files");

        List<Attachment> attachments = SignedInCustomer.openClaim(claim).getAttachments();
        assertEquals(attachmentsBefore + 1, attachments.size());
        assertTrue(attachments.get(attachments.size() - 1).isReady());
    }

    /** The job the app plans, run with no files to upload, sends the audit trail to the audit bucket. */
    @Test
    public void theScheduledJobUploadsTheAuditTrail() throws Exception {
        Claims claim = SignedInCustomer.signIn("bob.ray@example.com", 101);
        SignedInCustomer.openClaim(claim);
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(LvgUploadJobService.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
        // as the claim screen records the customer's view of the claim
        Audit.add(JSONAudit.create().objectType("ticket").objectId(String.valueOf(claim.getTicketId()))
                .level("tenant").eventType("view").eventStatus("success"));
        assertEquals(1, Audit.count());

        Robolectric.setupService(LvgUploadJobService.class).onStartJob(null);
        // the records go to a file, and the file with its record is deleted once the bucket has it
        SignedInCustomer.waitFor(() -> Audit.count() == 0 && AuditFiles.getAuditFiles().isEmpty());
    }

    /**
     * The sync screen (opened from the progress bar of the claim screens) lists the file
     * that waits for upload, and empties once the upload service has sent it.
     */
    @Test
    public void theSyncScreenFollowsTheUpload() throws Exception {
        Claims claim = SignedInCustomer.signIn("bob.ray@example.com", 101);
        SignedInCustomer.openClaim(claim);
        savePhoto(UploadFiles.TYPE_PHOTO);
        ActivityController<LvgSyncFilesActivity> controller = Robolectric.buildActivity(LvgSyncFilesActivity.class).setup();
        ServiceController<UploadOfflineFileService> service = null;
        try {
            RecyclerView files = controller.get().findViewById(R.id.lvFiles);
            assertEquals(1, files.getAdapter().getItemCount());

            SignedInCustomer.aSecondLater();
            LvgUploadJobService.startImmediately("claim screen resumed");
            service = SignedInCustomer.runStartedService(UploadOfflineFileService.class);
            SignedInCustomer.waitFor(() -> files.getAdapter().getItemCount() == 0);
        } finally {
            if (service != null) {
                service.destroy();
            }
            controller.pause().stop().destroy();
        }
    }

    /**
     * The camera's Measure button opens the AR screen on the phone looking down at the floor;
     * a point, the phone carried 0.5 m: the line to the aim shows its length in the claim's unit
     * (imperial), and so does the line to a second point; Clear removes them. The shutter's photo goes
     * up with its measurements (the floor 1.2 m below the phone), and the record button, screen
     * capture allowed, records the AR screen into the claim's video.
     */
    @Test
    @Config(shadows = {PhoneScreen.Projections.class, PhoneScreen.Projection.class, PhoneScreen.Display.class,
            PhoneScreen.Encoder.class, PhoneScreen.Muxer.class})
    public void measurementPhotoAndScreenRecordingAreUploaded() throws Exception {
        Claims claim = SignedInCustomer.signIn("bob.ray@example.com", 101);
        TicketDetailed before = SignedInCustomer.openClaim(claim);
        ActivityController<Sdk3CameraActivity> camera = openCamera(false);
        camera.get().findViewById(R.id.measurement_box).performClick();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ActivityController<ArActivity> screen = Robolectric.buildActivity(ArActivity.class,
                SignedInCustomer.started(ArActivity.class)).setup();
        ArActivity ar = screen.get();
        // the tutorial's pages first: Next, Next, then "Got it" uncovers the screen
        RecyclerView tutorial = ar.findViewById(R.id.ar_tutorial);
        for (int page = 0; page < 2; page++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            tutorial.findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.btnNext).performClick();
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        tutorial.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btnGotIt).performClick();
        assertEquals(View.GONE, tutorial.getVisibility());
        // the floor is found a few frames on
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ar.findViewById(R.id.ar_focus_btn).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Device.move(0.5f, 0f);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // the aim's line from the point; the photo while it shows (with two points the screen drops the plane)
        assertEquals(Arrays.asList("~1ft 7in"), labels(ar.findViewById(R.id.ar_fragment_container), new ArrayList<>()));
        int saved = UploadFiles.getTotalUploadingFile();
        ar.findViewById(R.id.snapshot_btn).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(saved + 1, UploadFiles.getTotalUploadingFile());
        ar.findViewById(R.id.ar_focus_btn).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("~1ft 7in"), labels(ar.findViewById(R.id.ar_fragment_container), new ArrayList<>()));
        ar.findViewById(R.id.ar_clear_btn).performClick();
        assertTrue(labels(ar.findViewById(R.id.ar_fragment_container), new ArrayList<>()).isEmpty());

        // the system asks to capture the screen, "Start now"; 6 s later the second tap stops the recording
        ar.findViewById(R.id.stream_btn).performClick();
        shadowOf(ar).receiveResult(shadowOf(ar).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        ar.findViewById(R.id.stream_btn).performClick();
        SignedInCustomer.waitFor(() -> UploadFiles.getUploadingFilesByClaimId(101).stream()
                .anyMatch(file -> file.getType() == UploadFiles.TYPE_VIDEO && file.getFileSize() > 0));
        screen.pause().stop().destroy();
        camera.pause().stop().destroy();

        SignedInCustomer.uploadAll("camera result");
        assertEquals(before.getVideos().size() + 1, SignedInCustomer.openClaim(claim).getVideos().size());
        Session session = SessionPrefs.getSession();
        URLConnection details = new URL(System.getProperty("zalrotia.server") + "/api/tickets/101/details?self_service_auth_key="
                + session.getSelfServiceAuthKey() + "&self_service_auth_token=" + session.getSelfServiceAuthToken()).openConnection();
        details.setRequestProperty("Zalrotia-Api-Token", "API_TOKEN_PLACEHOLDER_2");
        JsonArray photos = JsonParser.parseString(new String(details.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("photos");
        JsonObject measurements = JsonParser.parseString(photos.get(photos.size() - 1).getAsJsonObject()
                .get("measurements_metadata").getAsString()).getAsJsonObject();
        assertEquals(-1.2, measurements.getAsJsonArray("planes").get(0).getAsJsonObject()
                .getAsJsonObject("worldCenter").get("y").getAsDouble(), 0.001);
    }

    /** The texts of the shown text views under the view. */
    private static List<String> labels(View view, List<String> into) {
        if (view instanceof TextView && view.isShown()) {
            into.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            labels(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /** The camera screen's shutter on the phone's camera saves a picture, a scanned page for an attachment. */
    private static void savePhoto(int type) throws InterruptedException {
        int saved = UploadFiles.getTotalUploadingFile();
        ActivityController<Sdk3CameraActivity> camera = openCamera(type == UploadFiles.TYPE_ATTACHMENTS);
        try {
            camera.get().findViewById(R.id.snapshot_btn).performClick();
            SignedInCustomer.waitFor(() -> UploadFiles.getTotalUploadingFile() == saved + 1);
        } finally {
            camera.pause().stop().destroy();
        }
    }

    /** The camera screen's record button records 5 s of the phone camera's frames, saved as the claim's video. */
    private static void recordVideo(Claims claim) throws InterruptedException {
        ActivityController<Sdk3CameraActivity> camera = openCamera(false);
        try {
            camera.get().findViewById(R.id.stream_btn).performClick();
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            camera.get().findViewById(R.id.stream_btn).performClick();
            SignedInCustomer.waitFor(() -> UploadFiles.getUploadingFilesByClaimId(claim.getTicketId()).stream()
                    .anyMatch(file -> file.getType() == UploadFiles.TYPE_VIDEO));
        } finally {
            camera.pause().stop().destroy();
        }
    }

    /** The camera screen once the phone's camera shows in it. */
    private static ActivityController<Sdk3CameraActivity> openCamera(boolean scan) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Sdk3CameraActivity.class);
        new StreamActivityConf.Builder().setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM)
                .setTakePhotoAsAttachment(scan).build().attachToIntent(intent);
        ActivityController<Sdk3CameraActivity> camera = Robolectric.buildActivity(Sdk3CameraActivity.class, intent).setup();
        SignedInCustomer.waitFor(() -> ((TextureView) camera.get().findViewById(R.id.textureView)).isAvailable());
        return camera;
    }
}
