/*
 * Holds the gallery screen's state across activity recreation: which view is shown, which files
 * are selected and which folder is open. The single instance keeps a weak reference to the current
 * LvgFileGalleryActivity, which registers itself with setActivity. State changes go through
 * setCurrentState or setMediaState, and onActivityCreate rebuilds the matching adapter and
 * re-marks selected files, with counts reported back through updateSelectCount.
 */
package com.zalrotia.sdk2.controllers.ui;

import androidx.lifecycle.LifecycleObserver;

import com.zalrotia.sdk2.activities.LvgFileGalleryActivity;
import com.zalrotia.sdk2.model.GalleryFile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryPresenter implements LifecycleObserver {

    public static final int STATE_UNDEFINED = -1;
    public static final int STATE_NEW = 0;
    public static final int STATE_FOLDERS = 1;
    public static final int STATE_MEDIA = 2;
    public static final int STATE_DOCS = 3;
    private static GalleryPresenter presenter;
    /**
     * Weak, so the presenter, which outlives the activity, does not keep a destroyed activity in
     * memory.
     */
    private WeakReference<LvgFileGalleryActivity> activityWeakReference;
    private int currentState = STATE_UNDEFINED;
    /**
     * Keyed by file path, so two GalleryFile objects with the same path count as one selection and
     * the later replaces the earlier.
     */
    private HashMap<String, GalleryFile> selectedFiles = new HashMap<>();
    /**
     * Used only in STATE_MEDIA, as the key into the folder adapter's allFiles map.
     */
    private String parentFolder;

    public static GalleryPresenter getInstance() {
        if (presenter == null) {
            presenter = new GalleryPresenter();
        }

        return presenter;
    }

    private GalleryPresenter() {

    }

    /**
     * Drops the instance without clearing its selection or activity reference, while destroy does
     * both first.
     */
    public static void unregister() {
        presenter = null;
    }

    public static void destroy() {
        if (presenter != null) {
            presenter.clearSelectedFiles();
            presenter.setActivity(null);
            presenter = null;
        }
    }

    public void setActivity(LvgFileGalleryActivity activity) {
        if (activity != null) {
            activityWeakReference = new WeakReference<>(activity);
        } else {
            activityWeakReference = null;
        }
    }

    public synchronized void setCurrentState(int state) {
        // Out-of-range values fall back to STATE_UNDEFINED; for example, 7 or -2 becomes -1.
        if (state < STATE_UNDEFINED || state > STATE_DOCS) {
            state = STATE_UNDEFINED;
        }
        this.currentState = state;
    }

    public synchronized int getCurrentState() {
        return currentState;
    }

    public void onActivityCreate() {
        if (activityWeakReference != null && activityWeakReference.get() != null) {
            LvgFileGalleryActivity activity = activityWeakReference.get();
            int state = getCurrentState();
            List<GalleryFile> files;

            // STATE_UNDEFINED matches no case, so nothing is rebuilt.
            switch (state) {
                case STATE_NEW:
                case STATE_FOLDERS:
                    // Going back to folders forgets which folder was open.
                    parentFolder = null;
                    activity.setFoldersAdapterToRecyclerView();
                    break;
                case STATE_DOCS:
                    files = getFilesAndUpdateSelect(activity.getGenericFiles());
                    activity.updateSelectCount();
                    activity.makeDocsAdapter(files);
                    break;
                case STATE_MEDIA:
                    // The parentFolder stored by setMediaState picks this folder's file list out
                    // of the adapter's allFiles map.
                    files = getFilesAndUpdateSelect(activity.getFolderAdapter().allFiles.get(parentFolder));
                    activity.updateSelectCount();
                    activity.makeMediaAdapter(files);
                    break;
            }
        }
    }

    public List<GalleryFile> getFilesAndUpdateSelect(List<GalleryFile> files) {
        // The list is copied but its GalleryFile objects are shared, so setSelected marks the
        // caller's objects too; files are only marked here, never unmarked.
        files = new ArrayList<>(files);
        for (GalleryFile file : files) {
            if (selectedFiles.containsKey(file.getFilePath())) {
                if (!file.isSelected()) {
                    file.setSelected(true);
                }
            }
        }
        return files;
    }

    public void setMediaState(String parentFolder) {
        setCurrentState(STATE_MEDIA);
        this.parentFolder = parentFolder;
    }

    public void setSelectedFile(GalleryFile file) {
        if (file == null) {
            return;
        }
        if (selectedFiles != null) {
            // Selected files are added or replaced by path and deselected ones removed, then the
            // activity's count is refreshed if it is still alive.
            if (file.isSelected()) {
                selectedFiles.put(file.getFilePath(), file);
            } else if (!file.isSelected()) {
                selectedFiles.remove(file.getFilePath());
            }

            if (activityWeakReference != null && activityWeakReference.get() != null) {
                activityWeakReference.get().updateSelectCount();
            }
        }
    }

    public void clearSelectedFiles() {
        // Replaces the map without unmarking the GalleryFile objects themselves.
        selectedFiles =  new HashMap<>();
    }

    public int getSelectedFilesCount() {
        return selectedFiles.size();
    }

    public List<GalleryFile> getSelectedGalleryFiles() {
        List<GalleryFile> files = new ArrayList<>();
        if (selectedFiles.size() > 0) {
            // Order follows HashMap iteration, not the order in which files were selected.
            for (Map.Entry<String, GalleryFile> fileEntry : selectedFiles.entrySet()) {
                files.add(fileEntry.getValue());
            }
        }
        return files;
    }
}
