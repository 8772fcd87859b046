/*
 * Opens the claim's device gallery, photo slideshow and PDF viewer from their static starters,
 * under the TestApp from ClaimScreensTest. Each test calls a starter on a plain caller activity
 * and builds the screen from the Intent that caller recorded. The gallery test swaps the media
 * store for MediaStoreStandIn, backed by real files in a temporary folder. It then follows the
 * picked file through SaveHelper into the claim's upload table. Helpers write zero-filled files,
 * build local photos and lay out lists before tapping; every screen opened through open is closed
 * after the test.
 */
package com.zalrotia.sdk2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.PicassoProvider;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.helpers.SaveHelper;
import com.zalrotia.sdk2.model.GalleryFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import restmodule.models.setting.LvgSettings;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.attachment.Attachment;
import restmodule.models.ticket.attachment.Content;
import restmodule.models.ticket.photos.Large;
import restmodule.models.ticket.photos.Photo;
import restmodule.models.ticket.video.Playback;

/**
 * The claim screen's media screens, each opened from its starter as the claim screen opens it:
 * the device gallery, the photo slideshow, the video player and the PDF
 * viewer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ClaimScreensTest.TestApp.class)
public class ClaimMediaScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A plain activity the starters are called on; its shadow keeps the Intents those starters
     * launch.
     */
    private AppCompatActivity caller;

    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Opens the screen a starter asked for; each is closed after the test, as leaving it would. */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() brings the screen to resumed, and its controller is kept so closeScreens can
        // shut it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // Pause, stop and destroy run in that order, the reverse of setup.
            controller.pause().stop().destroy();
        }
    }

    @Before
    public void openCaller() {
        // the screens show pictures through Picasso, whose provider a phone starts
        Robolectric.setupContentProvider(PicassoProvider.class);
        caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void galleryListsTheDevicesImagesAndReturnsThePick() throws Exception {
        // Real files are written because both the pick and the saved upload carry these paths.
        File image = write("DCIM/Camera/IMG_1.jpg", 2048);
        File video = write("DCIM/Camera/VID_1.mp4", 4096);
        MediaStoreStandIn.rows = Arrays.asList(
                new Object[]{image.getPath(), "IMG_1", "IMG_1.jpg", 2048L, "image/jpeg", 1},
                new Object[]{video.getPath(), "VID_1", "VID_1.mp4", 4096L, "video/mp4", 3});
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);

        // the claim screen has loaded the server settings first
        CommonSingleton.getInstance().setServerSetting(new LvgSettings());
        // as SelfServiceMainActivity.uploadPhotos(tag) asks for it
        LvgFileGalleryActivity.starter(caller, "file_image", "roof", true, 1004, 7L);
        // The gallery is started for a result, so its Intent is taken from the for-result queue.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        LvgFileGalleryActivity gallery = open(LvgFileGalleryActivity.class, started);

        // one folder, holding the image only; opening it lists the image
        RecyclerView list = gallery.findViewById(R.id.rvGallery);
        assertEquals(1, list.getAdapter().getItemCount());
        // The first tap opens the folder, which lists only the image; the second tap picks the
        // image and shows Done.
        tap(list, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        tap(list, 0);
        View done = gallery.findViewById(R.id.tvDone);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();

        // SelfServiceMainActivity.pickMediaResults sorts a media pick by its type
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        Intent data = shadowOf(gallery).getResultIntent();
        ArrayList<GalleryFile> files = data.getParcelableArrayListExtra("files");
        assertEquals(1, files.size());
        // Media type 1 is the value given to the image row, so the returned file is the image.
        assertEquals(1, files.get(0).getMediaType());

        // and hands a photo pick to SaveHelper, which files it for upload on the claim
        Claims claim = new Claims();
        claim.setTicketId(70);
        claim.save();
        // start() does the saving away from the test thread, so the loop below polls for its
        // result.
        new SaveHelper(data, claim, "image").start();
        // Waits up to 10 seconds, in 50 ms steps, for ticket 70 to get an attachment; if none
        // arrives, get(0) fails the test.
        long until = System.currentTimeMillis() + 10_000;
        while (UploadFiles.getClaimAttachments(70).isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        UploadFiles saved = UploadFiles.getClaimAttachments(70).get(0);
        assertEquals(image.getPath(), saved.getExternalFilePath());
        assertEquals("image", saved.getAttachmentType());
        // The saved title carries the tag that was passed to the gallery's starter.
        assertTrue(saved.getTitle().contains("roof"));
    }

    @Test
    public void slideshowShowsTheClaimsPhotoAtTheTappedPosition() {
        TicketDetailed ticket = new TicketDetailed();
        // Three local photos; the starter is given position 1, the second of them.
        ticket.getPhotosCollection().addAll(Arrays.asList(photo("/a.jpg"), photo("/b.jpg"), photo("/c.jpg")));

        LvgSlideshowActivity.starter(caller, ticket, 1);
        LvgSlideshowActivity slideshow = open(LvgSlideshowActivity.class, shadowOf(caller).getNextStartedActivity());

        assertEquals(1, ((ViewPager) slideshow.findViewById(R.id.slideshowPager)).getCurrentItem());
        // The position label is one-based: index 1 of 3 reads "2 / 3".
        assertEquals("2 / 3", ((TextView) slideshow.findViewById(R.id.tvSlideshowPosition)).getText().toString());
    }

    @Test
    public void pdfViewerShowsADocumentNotUploadedYet() throws Exception {
        File pdf = write("docs/report.pdf", 512);
        Attachment attachment = new Attachment();
        attachment.setTitle("report");
        attachment.setMimeType("application/pdf");
        Content content = new Content();
        content.setPlayback(new Playback());
        // The document's location is the local file's path, set where an uploaded document's
        // playback URL would be.
        content.getPlayback().setHlsUrl(pdf.getPath());
        attachment.setContent(content);
        TicketDetailed ticket = new TicketDetailed();
        ticket.getDocumentAttachmentsCollection().add(attachment);

        LvgPdfViewActivity.starter(caller, null, ticket, 0);
        LvgPdfViewActivity viewer = open(LvgPdfViewActivity.class, shadowOf(caller).getNextStartedActivity());

        assertEquals("report", ((TextView) viewer.findViewById(R.id.toolbarTitle)).getText().toString());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.pdf_view).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.progress_bar).getVisibility());
    }

    private File write(String path, int size) throws Exception {
        // Paths are relative to the temporary folder, which the rule deletes after each test.
        File file = new File(folder.getRoot(), path);
        // Passes whether mkdirs created the folders or they already existed, as they do for the
        // second file in DCIM/Camera.
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds size zero bytes, which gives it that length on disk.
            out.write(new byte[size]);
        }
        return file;
    }

    private static Photo photo(String path) {
        Photo photo = new Photo();
        // Builds the chain from content to view to large to URL, and the photo is then marked
        // local.
        restmodule.models.ticket.photos.Content content = new restmodule.models.ticket.photos.Content();
        content.setView(new restmodule.models.ticket.attachment.View());
        content.getView().setLarge(new Large());
        content.getView().getLarge().setUrl(path);
        photo.setContent(content);
        photo.setLocal(true);
        return photo;
    }

    private static void tap(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Without a layout pass, findViewHolderForAdapterPosition finds no holder; after one, the
        // row at that position is clicked as a tap would.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * The device's media store: answers the Files table with the rows whose media type the
     * selection asks for.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static so a test can set the rows before the provider is created; every instance shares
         * the one list.
         */
        static List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                // A row is kept when its sixth value, as text, is one of the selection arguments;
                // the selection string and sortOrder are ignored.
                if (Arrays.asList(selectionArgs).contains(String.valueOf(row[5]))) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Nothing needs setting up, and returning true reports that the provider started.
            return true;
        }

        /**
         * Type lookups, inserts, deletes and updates do nothing: they return null or zero rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
