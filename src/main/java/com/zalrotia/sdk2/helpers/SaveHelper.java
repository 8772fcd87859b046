/*
 * Records picked files as attachments of a claim, then tells the UI and starts the upload job. The
 * public constructors build a runnable that takes a GalleryFile list and writes a database row for
 * each file's existing path. The runnable from saveContentViaGooglePhotos first copies each
 * content URI into a new local file, after checking the size limit and the free space. Every
 * runnable goes through start() onto one static single-thread executor, so saves from all
 * instances run one after another. Progress text reaches the optional NotifyUiCallback, and start
 * and stop events are posted around each run.
 */
package com.zalrotia.sdk2.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.controllers.ui.GalleryPresenter;
import com.zalrotia.sdk2.model.GalleryFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SaveHelper {

    public void setUiNotifyCallback(NotifyUiCallback notifyUiCallback) {
        this.mNotifyUiCallback = notifyUiCallback;
    }

    private static final String TAG = "SaveHelper";
    /**
     * Minimum visible run time: if a run ends sooner than this after it began, the stop event is
     * delayed so the progress UI does not just flash.
     */
    private static final long POST_DELAY = TimeUnit.MILLISECONDS.toMillis(1500);

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({PROGRESS_INFO, PROGRESS_ERROR})
    public @interface ProgressType {
    }

    public static final String PROGRESS_INFO = "PROGRESS_INFO";
    public static final String PROGRESS_ERROR = "PROGRESS_ERROR";


    /**
     * Created lazily and shared by every SaveHelper: one core thread, no extra threads and an
     * unbounded queue, so queued saves run strictly in submission order.
     */
    private static ThreadPoolExecutor poolExecutor;
    private final Handler handler;
    private Intent intentData;
    private List<GalleryFile> files;
    private Claims claim;
    private NotifyUiCallback mNotifyUiCallback;
    private String fileType;
    private Runnable runnable;

    /**
     * Only used by saveContentViaGooglePhotos, which assigns its own runnable; intentData, files,
     * claim and fileType stay null.
     */
    private SaveHelper() {
        handler = new Handler(Looper.getMainLooper());
    }

    public SaveHelper(@NonNull Intent intentData, Claims claim, @NonNull String fileType) {
        this.claim = claim;
        this.fileType = fileType;
        this.intentData = intentData;
        // The runnable reads the instance fields when it runs, not now, so a callback set after
        // construction but before it runs still gets progress.
        this.runnable = getProcess();
        this.handler = new Handler(Looper.getMainLooper());
    }

    public SaveHelper(@NonNull List<GalleryFile> files, Claims claim, @NonNull String fileType) {
        this.claim = claim;
        this.fileType = fileType;
        this.files = files;
        this.runnable = getProcess();
        this.handler = new Handler(Looper.getMainLooper());
    }

    private Runnable getProcess() {
        return new Runnable() {
            @Override
            public void run() {
                // With neither source present, the run ends before any start event is posted.
                if (intentData == null && files == null) return;
                long startTime = System.currentTimeMillis();

                EventUpdateUI.postUISaveFileStarted();
                notifyCallback(PROGRESS_INFO, LvgApplication.toString(R.string.preparing_files_for_uploading));

                List<GalleryFile> galleryFiles = new ArrayList<>();
                // Source priority: a parcelable "files" extra, then the presenter's current
                // selection when "files_in_helper" is present, then the list given to the
                // constructor. If none applies, the list stays empty; the loop does nothing, but
                // start and stop events still fire.
                if (intentData != null && intentData.hasExtra("files")) {
                    galleryFiles = intentData.getParcelableArrayListExtra("files");
                } else if (intentData != null && intentData.hasExtra("files_in_helper")) {
                    galleryFiles = GalleryPresenter.getInstance().getSelectedGalleryFiles();
                } else if (files != null) {
                    galleryFiles = files;
                }
                // Called with the whole list, including zero-size entries that the loop below
                // skips.
                AttachmentHelper.storeFileAlreadyAdded(galleryFiles);

                String pictureTag = intentData == null
                        ? null
                        : intentData.getStringExtra("pictureTag");

                // Counts down once per processed file, the current one included: three files show
                // 3, 2, 1. Skipped empty files do not decrement it, so for [empty, A] file A shows
                // 2.
                int filesCounter = galleryFiles.size();
                for (final GalleryFile galleryFile : galleryFiles) {

                    // The size is held as a string; a value that is not a decimal number throws
                    // NumberFormatException here, outside the try below, which ends the whole run.
                    if (Long.parseLong(galleryFile.getFileSize()) == 0) {
                        Log.e("SAVE_HELPER", "Unable to upload empty file");
                        continue;
                    }

                    String pathFile = galleryFile.getFilePath();
                    // Name fallback: the title, else the display name, else the file path when
                    // that is empty.
                    String fileName = galleryFile.getFileTitle() == null
                            ? galleryFile.getFileDisplayName()
                            : galleryFile.getFileTitle();
                    fileName = TextUtils.isEmpty(fileName) ? pathFile : fileName;
                    String fileSize = TextFormatterUtils.bytesToString(Long.parseLong(galleryFile.getFileSize()));

                    String info = LvgApplication.toString(R.string.preparing_files_for_uploading)
                            + "\nfile name: "
                            + fileName
                            + "\nfile size: "
                            + fileSize;
                    // The remaining count is added only when the application type equals 4.
                    if (4 == ApplicationType.getApplicationType()) {
                        info += "\nfiles left: " + filesCounter;
                    }
                    notifyCallback(PROGRESS_INFO, info);
                    filesCounter--;

                    try {
                        // Any exception in this block is swallowed, so the claim saved below is
                        // whatever this.claim holds; the lookup uses id 0 when the extra is
                        // absent.
                        long localClaimId = intentData.getLongExtra("local_claim_id", 0);
                        Log.d("AttachmentHelper: localClaimId = " + intentData.getLongExtra("local_claim_id", 0));
                        if (claim == null) {
                            claim = Claims.getClaimById(localClaimId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The existing path is stored as is; no copy is made on this path.
                    AttachmentHelper.saveAttachmentInfoToDatabase(claim, pathFile, fileName, fileType,
                            pictureTag, galleryFile.getFileExtension(), galleryFile.getMimeType());
                }

                // Example: a run that took 400 ms posts stopAndNotify to the main looper 1000 ms
                // later; one that took 2 s calls it at once on the executor thread.
                if (startTime + POST_DELAY > System.currentTimeMillis()) {
                    String finalPictureTag = pictureTag;
                    handler.postDelayed(() -> stopAndNotify(finalPictureTag), 1_000);
                } else {
                    stopAndNotify(pictureTag);
                }
            }

            // Posts the stop event with the picture tag, then asks the upload job service to start
            // right away.
            private void stopAndNotify(String pictureTag) {
                EventUpdateUI.postUISaveFileStopped(pictureTag);
                LvgUploadJobService.startImmediately("SaveHelper - add files");
            }
        };
    }

    /**
     * Messages with an empty type or text, or sent while no callback is set, are dropped silently.
     */
    private void notifyCallback(@ProgressType String type, String message) {
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(message) && mNotifyUiCallback != null) {
            mNotifyUiCallback.onProgress(type, message);
        }
    }

    /**
     * Only queues the runnable and returns; the work runs later on the shared executor thread.
     */
    public void start() {
        getPoolExecutor().execute(runnable);
    }

    private static ThreadPoolExecutor getPoolExecutor() {
        if (poolExecutor == null) {
            poolExecutor = new ThreadPoolExecutor(
                    1/*corePoolSize*/,
                    1/*maximumPoolSize*/,
                    0L/*keepAliveTime*/,
                    TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>()
            );
        }

        return poolExecutor;
    }

    /**
     * onProgress is invoked from the executor thread, not the main thread, so UI work inside it
     * must switch threads.
     */
    public interface NotifyUiCallback {
        void onProgress(@ProgressType String type, String message);
    }

    /**
     * Builds but does not start the helper; the caller sets the callback and then calls start().
     */
    public static SaveHelper saveContentViaGooglePhotos(final List<Uri> uris, final Claims claim) {
        final SaveHelper instance = new SaveHelper();
        instance.runnable = new Runnable() {
            @Override
            public void run() {
                EventUpdateUI.postUISaveFileStarted();
                // Decremented when a URI is skipped or saved, but not when an exception is caught:
                // with three URIs where the first is too big, the second shows "files left: 2".
                int filesCounter = uris.size();
                instance.notifyCallback(PROGRESS_INFO, LvgApplication.toString(
                        filesCounter > 1
                                ? R.string.get_files_from_google_photo
                                : R.string.get_file_from_google_photo));

                File newFile = null;
                Context context = LvgApplication.getContext();

                for (Uri uri : uris) {
                    // Reset for each URI so the catch below deletes only the file made for the
                    // current one.
                    newFile = null;
                    ParcelFileDescriptor parcelFileDescriptor = null;
                    try {
                        long timestamp = FileUtils.getContentCreatedAt(uri);
                        long sizeInLong = FileUtils.getFileSize(uri);

                        // A non-positive size, for example when it cannot be read, skips the limit
                        // check; the descriptor's size is checked against free space later.
                        if (sizeInLong > 0) {
                            Log.d(TAG + " fileSize! -> " + sizeInLong);

                            // A non-zero return is formatted into the too-big message and the URI
                            // is skipped; zero means the size is accepted.
                            long allowedSizeInBytes = FileUtils.isAllowedAttachmentSize(sizeInLong);
                            if (allowedSizeInBytes != 0) {
                                String fileSize = TextFormatterUtils.bytesToString(allowedSizeInBytes);
                                String errorMessage = String.format(Locale.getDefault(),
                                        LvgApplication.getContext().getString(R.string.file_has_too_big_size), fileSize);
                                Log.e(TAG + " " + errorMessage);

                                instance.notifyCallback(PROGRESS_ERROR, errorMessage);
                                filesCounter--;
                                continue;
                            } else {
                                Log.d(TAG + " file can to be uploaded");
                            }
                        }

                        String mime = CommonUtils.getMimeTypeFromUri(context, uri);
                        String fileName = CommonUtils.getFileNameFromUri(context, uri);
                        // The extension is derived from the MIME type first, then from the URI
                        // when the type maps to none.
                        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                        if (extension == null) {
                            extension = CommonUtils.getExtensionFromUri(context, uri);
                        }
                        if (mime != null && mime.contains("force")) {
                            // Take the mime type from the extension instead of a "force" vendor type
                            if (extension != null) {
                                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            }
                        }
                        // Any MIME type mentioning comma-separated values is normalised to
                        // text/csv.
                        if (mime != null && mime.contains("comma-separated")) {
                            mime = "text/csv";
                        }

                        // Without a usable name, a randomly named file is created and its name
                        // becomes the display name.
                        if (fileName == null) {
                            newFile = FileUtils.makeRandomFile(extension);
                            fileName = newFile.getName();
                        } else {
                            newFile = FileUtils.makeFileWithName(fileName, extension);
                        }

                        // If opening fails, the catch below deletes the file already created for
                        // this URI.
                        parcelFileDescriptor =
                                context.getContentResolver().openFileDescriptor(uri, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        // The real size from the descriptor replaces the earlier estimate for the
                        // space check and the progress text.
                        sizeInLong = parcelFileDescriptor.getStatSize();

                        if (!FileUtils.isAvailableSpaceExist(sizeInLong)) {
                            instance.notifyCallback(PROGRESS_ERROR,
                                    LvgApplication.toString(R.string.lack_free_space_with_support)
                                            + "\nfile name: " + fileName + "\n is not able to save");
                            // The empty target file is removed before skipping, so no stray file
                            // is left behind.
                            newFile.delete();
                            filesCounter--;
                            continue;
                        }

                        instance.notifyCallback(PROGRESS_INFO,
                                LvgApplication.toString(R.string.preparing_files_for_uploading)
                                        + "\nfile name: "
                                        + fileName
                                        + "\nfile size: "
                                        + TextFormatterUtils.bytesToString(sizeInLong)
                                        + "\nfiles left: " + filesCounter);

                        // These resources close the streams; the parcel descriptor itself is
                        // closed in the finally block.
                        try (FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
                             BufferedInputStream input = new BufferedInputStream(fileInputStream);
                             BufferedOutputStream output = new BufferedOutputStream(
                                     new FileOutputStream(newFile.getPath()))) {
                            byte[] data = new byte[2048];
                            int count;
                            // The loop stops when read returns -1 at end of stream; each write
                            // copies only the bytes just read.
                            while ((count = input.read(data)) > 0) {
                                output.write(data, 0, count);
                            }
                            output.flush();
                        }

                        // Classification by MIME: "video/mp4" gives video, "text/csv" or
                        // "application/pdf" gives generic, and anything else, such as "image/png"
                        // or "audio/mpeg", gives image. A null MIME throws here and the catch
                        // drops this URI.
                        String fileType = mime.contains("video/")
                                ? "video"
                                : mime.contains("application/") || mime.contains("text/")
                                ? "generic"
                                : "image";

                        // Last fallback for the extension: the path of the copied file.
                        if (extension == null) {
                            try {
                                extension = FileUtils.getExtensionByPath(newFile.getPath());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Stores the copied file's path with the content's creation timestamp and
                        // no picture tag.
                        AttachmentHelper.saveAttachmentInfoToDatabase(claim, newFile.getPath(),
                                fileName, fileType, null, extension, mime, timestamp);

                        filesCounter--;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (newFile != null) newFile.delete();
                    } finally {
                        if (parcelFileDescriptor != null) {
                            try {
                                parcelFileDescriptor.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Unlike the list path, the stop event is posted at once with an empty tag,
                // without the minimum display delay.
                EventUpdateUI.postUISaveFileStopped("");
                LvgUploadJobService.startImmediately("SaveHelper - add files");
            }
        };

        return instance;
    }

    /**
     * Reads the size through the channel of a stream opened on the descriptor; the stream is
     * closed before returning.
     */
    private static long getSizeFromFileDescriptor(FileDescriptor fd) throws IOException {
        long sizeBytes;
        try (FileInputStream fis = new FileInputStream(fd)) {
            sizeBytes = fis.getChannel().size();
        }
        return sizeBytes;
    }
}
