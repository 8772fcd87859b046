/*
 * Shows device files from the media store for one content type: photos and videos are grouped by
 * their parent folder for a folder grid, and a tapped folder or the document list becomes a grid
 * of files. The activity hands itself to the GalleryPresenter singleton in onCreate and withdraws
 * in onDestroy. The presenter holds the screen state (folders, media, docs) and the selection, so
 * both outlive a recreated activity. Taps record files in the presenter, and returnSelectedFiles
 * turns that selection into the result.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.adapters.FileGalleryAdapter;
import com.zalrotia.sdk2.adapters.FoldersGalleryAdapter;
import com.zalrotia.sdk2.controllers.ui.GalleryPresenter;
import com.zalrotia.sdk2.model.GalleryFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Picks photos, videos or documents stored on the device, as the media store lists them: first
 * the folders, then the files of the opened folder. The picks return to the caller's
 * onActivityResult in the "files" extra, or in the GalleryPresenter ("files_in_helper") when
 * there are too many for an intent, with the "pictureTag" and "local_claim_id" given here.
 */
public class LvgFileGalleryActivity extends LvgAbstractActivity {
    private static final String EXTRA_CONTENT_TYPE = "content_type";
    /**
     * Also copied into the result intent, so the caller can match the returned files to its own
     * request.
     */
    private static final String EXTRA_PICTURE_TAG = "pictureTag";
    private static final String EXTRA_MULTI_SELECT = "multi_select";
    /**
     * Echoed back in the result as well, as 0 when the starter never set it.
     */
    private static final String EXTRA_LOCAL_CLAIM_ID = "local_claim_id";
    /**
     * Columns of every grid; a cell's width is the screen width divided by this, e.g. 1080 px
     * gives 360 px cells.
     */
    private static final int SPAN_COUNT = 3;
    /**
     * Larger selections go through the presenter, so the result stays under the binder limit.
     */
    private static final int MAX_FILES_IN_INTENT = 100;

    private String contentType;
    private boolean multiSelect;
    private int elementWidth;
    private RecyclerView recyclerView;
    private TextView toolbarTitle;
    private TextView doneButton;
    private FoldersGalleryAdapter folderAdapter;

    /**
     * @param contentType "file_media", "file_image", "file_video" or "file_document"
     * @param multiSelect false returns the first file tapped
     */
    public static void starter(AppCompatActivity activity, String contentType, String pictureTag,
                               boolean multiSelect, int requestCode, long localClaimId) {
        // Every pick starts with no selection and no saved screen state.
        GalleryPresenter.destroy();
        Intent intent = new Intent(activity, LvgFileGalleryActivity.class);
        intent.putExtra(EXTRA_CONTENT_TYPE, contentType);
        intent.putExtra(EXTRA_PICTURE_TAG, pictureTag);
        intent.putExtra(EXTRA_MULTI_SELECT, multiSelect);
        intent.putExtra(EXTRA_LOCAL_CLAIM_ID, localClaimId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lvg_file_gallery_activity);
        contentType = getIntent().getStringExtra(EXTRA_CONTENT_TYPE);
        // A caller that leaves the extra out gets multi-select, since the default is true.
        multiSelect = getIntent().getBooleanExtra(EXTRA_MULTI_SELECT, true);
        // Integer division drops the remainder: 1081 px still gives 360 px, so three cells never
        // overflow a row.
        elementWidth = getResources().getDisplayMetrics().widthPixels / SPAN_COUNT;

        toolbarTitle = findViewById(R.id.toolbarTitle);
        doneButton = findViewById(R.id.tvDone);
        recyclerView = findViewById(R.id.rvGallery);
        recyclerView.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        findViewById(R.id.ivNavigationIcon).setOnClickListener(v -> onBackPressed());
        doneButton.setOnClickListener(v -> returnSelectedFiles());

        // The folder map is built once per activity creation; for file_document it is empty,
        // because getMediaFilesByFolder only queries the three media types.
        folderAdapter = new FoldersGalleryAdapter(contentType, getMediaFilesByFolder(), elementWidth);
        folderAdapter.setAdapterClickListener(position -> {
            // The tapped folder becomes the presenter's media state, and onActivityCreate runs
            // again so the presenter rebuilds the grid for that folder.
            GalleryPresenter.getInstance().setMediaState(folderAdapter.getParentFolderByPosition(position));
            GalleryPresenter.getInstance().onActivityCreate();
        });

        GalleryPresenter presenter = GalleryPresenter.getInstance();
        presenter.setActivity(this);
        // A recreated screen keeps the presenter's state; a new one starts at the folders.
        if (presenter.getCurrentState() == GalleryPresenter.STATE_UNDEFINED) {
            // Documents have no folder step, so they start in the docs state; every other content
            // type starts in STATE_NEW.
            presenter.setCurrentState("file_document".equals(contentType)
                    ? GalleryPresenter.STATE_DOCS
                    : GalleryPresenter.STATE_NEW);
        }
        // The title and Done button reflect any selection carried over in the presenter before the
        // grid is drawn.
        updateSelectCount();
        presenter.onActivityCreate();
    }

    @Override
    protected void onDestroy() {
        // Dropping the reference keeps the longer-lived presenter from holding a destroyed
        // activity.
        GalleryPresenter.getInstance().setActivity(null);
        super.onDestroy();
    }

    /**
     * From a folder's files back to the folders; from the folders (or documents) the pick is
     * cancelled.
     */
    @Override
    public void onBackPressed() {
        GalleryPresenter presenter = GalleryPresenter.getInstance();
        if (presenter.getCurrentState() == GalleryPresenter.STATE_MEDIA) {
            presenter.setCurrentState(GalleryPresenter.STATE_FOLDERS);
            presenter.onActivityCreate();
            return;
        }
        // Clearing the singleton drops the selection, so a cancelled pick leaves nothing behind
        // for the next caller.
        GalleryPresenter.destroy();
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    public FoldersGalleryAdapter getFolderAdapter() {
        return folderAdapter;
    }

    public void setFoldersAdapterToRecyclerView() {
        recyclerView.setAdapter(folderAdapter);
    }

    /**
     * Media and documents share the same file grid setup.
     */
    public void makeMediaAdapter(List<GalleryFile> files) {
        setFilesAdapter(files);
    }

    public void makeDocsAdapter(List<GalleryFile> files) {
        setFilesAdapter(files);
    }

    public void updateSelectCount() {
        int count = GalleryPresenter.getInstance().getSelectedFilesCount();
        toolbarTitle.setText(getString(R.string.files_selected, count));
        // With nothing selected the Done button is hidden, so the button can't return an empty
        // result.
        doneButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Every document on the device, newest first.
     */
    public List<GalleryFile> getGenericFiles() {
        // MEDIA_TYPE_NONE rows are those the media store doesn't class as image, video or audio;
        // rows with no MIME type are left out as well.
        return queryFiles(MediaStore.Files.FileColumns.MEDIA_TYPE + "=? AND "
                        + MediaStore.Files.FileColumns.MIME_TYPE + " IS NOT NULL",
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE));
    }

    private void setFilesAdapter(List<GalleryFile> files) {
        final FileGalleryAdapter adapter = new FileGalleryAdapter(contentType, elementWidth);
        adapter.replace(files);
        adapter.setAdapterClickListener(position -> {
            // A tap on a row being removed or laid out can report NO_POSITION; it is ignored
            // rather than looked up at -1.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Whatever the adapter returns for the tapped position is recorded as selected in the
            // presenter, which owns the selection.
            GalleryPresenter.getInstance().setSelectedFile(adapter.setSelectFileAtPosition(position));
            // Single-select ends the pick on the first tap, without the Done button.
            if (!multiSelect) {
                returnSelectedFiles();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * The photos and/or videos the content type asks for, by the folder that holds them.
     */
    private HashMap<String, ArrayList<GalleryFile>> getMediaFilesByFolder() {
        String image = String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        String video = String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        String column = MediaStore.Files.FileColumns.MEDIA_TYPE;
        List<GalleryFile> files;
        // Checking with the literal first also covers a null content type, which falls through to
        // an empty list.
        if ("file_image".equals(contentType)) {
            files = queryFiles(column + "=?", image);
        } else if ("file_video".equals(contentType)) {
            files = queryFiles(column + "=?", video);
        } else if ("file_media".equals(contentType)) {
            files = queryFiles(column + "=? OR " + column + "=?", image, video);
        } else {
            files = new ArrayList<>();
        }
        // Files arrive newest first and are appended in order, so each folder keeps that order;
        // the HashMap itself gives no order to the folders.
        HashMap<String, ArrayList<GalleryFile>> folders = new HashMap<>();
        for (GalleryFile file : files) {
            ArrayList<GalleryFile> folder = folders.get(file.getParentPath());
            if (folder == null) {
                folder = new ArrayList<>();
                folders.put(file.getParentPath(), folder);
            }
            folder.add(file);
        }
        return folders;
    }

    private List<GalleryFile> queryFiles(String selection, String... selectionArgs) {
        List<GalleryFile> files = new ArrayList<>();
        // The cursor indexes read below follow this order: 0 path, 1 title, 2 display name, 3
        // size, 4 MIME type, 5 media type.
        String[] projection = {
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.MEDIA_TYPE};
        // The query may return null, which the loop guard handles; try-with-resources closes a
        // non-null cursor even if reading a row throws.
        try (Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"),
                projection, selection, selectionArgs,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // Rows without a path can't be read as files.
                if (cursor.getString(0) != null) {
                    // The size is passed on as text, e.g. a 2048-byte file gives "2048".
                    files.add(new GalleryFile(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            String.valueOf(cursor.getLong(3)), cursor.getString(4), cursor.getInt(5)));
                }
            }
        }
        return files;
    }

    private void returnSelectedFiles() {
        GalleryPresenter presenter = GalleryPresenter.getInstance();
        Intent data = new Intent();
        // At 101 files only the flag is sent and the caller must read the files from the
        // presenter; at 100 or fewer they travel in the intent itself.
        if (presenter.getSelectedFilesCount() > MAX_FILES_IN_INTENT) {
            data.putExtra("files_in_helper", true);
        } else {
            // The selection is wrapped in an ArrayList, the type this extra needs.
            data.putParcelableArrayListExtra("files", new ArrayList<>(presenter.getSelectedGalleryFiles()));
        }
        data.putExtra(EXTRA_PICTURE_TAG, getIntent().getStringExtra(EXTRA_PICTURE_TAG));
        data.putExtra(EXTRA_LOCAL_CLAIM_ID, getIntent().getLongExtra(EXTRA_LOCAL_CLAIM_ID, 0));
        setResult(RESULT_OK, data);
        finish();
    }
}
