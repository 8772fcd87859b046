/*
 * Self-service upload-file list that shows every file from UploadFiles.getAllUploadingFilesList
 * and ignores preview taps.
 */
package com.zalrotia.sdk2.fragments;

import com.activeandroid.Model;
import com.zalrotia.sdk.db.model.UploadFiles;

import java.util.ArrayList;
import java.util.List;

public class LvgSelfServiceUploadingFilesFragment extends LvgUploadFilesFragment {

    @Override
    protected List<Model> selectUploadFiles() {
        // Copied into a list of Model to match the superclass return type.
        ArrayList<Model> uploadFiles = new ArrayList<>(UploadFiles.getAllUploadingFilesList());
        return uploadFiles;
    }

    @Override
    public void onPreviewClicked(Model model) {
        //Handle nothing in self-submission.
    }
}
