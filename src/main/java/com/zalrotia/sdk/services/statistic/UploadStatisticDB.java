/*
 * Loads the upload and photo records that make up the current upload batch, keeping only those
 * that pass Session.sessionAndUserValidation. The first call, with no anchor set, finds pending
 * records by status and remembers the first returned id as an anchor. Later calls take every
 * record from that id onward, so records finished within the batch stay counted and the totals do
 * not shrink. reset() drops the anchors.
 */
package com.zalrotia.sdk.services.statistic;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.Session;

public class UploadStatisticDB {
    /**
     * Lower id bounds for the current batch. While null, queries filter by status instead.
     */
    private Long uploadFileLastID = null;
    private Long uploadPhotoLastID = null;

    public List<Model> getAllUploadingFilesList() {
        List<Model> list = new ArrayList<>();

        List<Model> uploadFileList = getAllUploadingFilesList(uploadFileLastID);
        if (uploadFileList.size() != 0 && uploadFileLastID == null)
            uploadFileLastID = uploadFileList.get(0).getId();
        list.addAll(uploadFileList);


        List<Model> uploadPhotoList = getAllUploadingPhotoList(uploadPhotoLastID);
        if (uploadPhotoList.size() != 0 && uploadPhotoLastID == null) {
            uploadPhotoLastID = uploadPhotoList.get(0).getId();

            // If photos start the batch before any upload file, the upload-file anchor becomes one
            // past the highest existing id, or 0 for an empty table. Only upload files added later
            // then join the batch.
            if (uploadFileLastID == null) {
                List<UploadFiles> list2 = new Select().from(UploadFiles.class).orderBy("_id desc").execute();
                uploadFileLastID = 0L;
                if (list2 != null && list2.size() != 0) {
                    uploadFileLastID = list2.get(0).getId() + 1;
                }
            }
        }
        list.addAll(uploadPhotoList);

        return list;
    }


    /**
     * An empty list counts as complete. Otherwise the first record not yet uploaded returns false.
     */
    public boolean isUploadCompleted(List<Model> uploadFiles) {

        if (uploadFiles.size() != 0) {
            for (Model m : uploadFiles) {

                if (m instanceof UploadFiles) {
                    UploadFiles uploadFile = (UploadFiles) m;
                    if (!uploadFile.isAwsIsUpload())
                        return false;
                }

                if (m instanceof PhotoFiles) {
                    PhotoFiles photoFiles = (PhotoFiles) m;
                    if (!photoFiles.isAwsUploaded()) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private List<Model> getAllUploadingFilesList(Long lastId) {

        List<Model> list = new ArrayList<>();
        // Without an anchor, statuses -6, 1 and -5 are excluded. With one, only status -4 is
        // excluded, from that id upward.
        String where = (lastId == null) ? "status != -6 and status != 1 and status != -5" : "status != -4 and _id >= " + lastId;
        List<UploadFiles> files = new Select()
                .from(UploadFiles.class)
                .and(where)
                .execute();

        if (files != null) {
            for (UploadFiles uploadFiles : files) {
                if (Session.sessionAndUserValidation(uploadFiles)) {
                    list.add(uploadFiles);
                }
            }
        }
        return list;
    }

    private List<Model> getAllUploadingPhotoList(Long lastId) {

        List<Model> list = new ArrayList<>();
        // Without an anchor, only photos not yet uploaded are returned. With one, all photos from
        // that id upward are returned, whatever their state.
        String where = (lastId == null) ? "aws_is_upload = 0" : " _id >= " + lastId;
        List<PhotoFiles> files = new Select()
                .from(PhotoFiles.class)
                .and(where)
                .execute();

        if (files != null) {
            for (PhotoFiles photoFile : files) {
                if (Session.sessionAndUserValidation(photoFile)) {
                    list.add(photoFile);
                }
            }
        }
        return list;
    }

    public void reset() {
        uploadFileLastID = null;
        uploadPhotoLastID = null;
    }
}
