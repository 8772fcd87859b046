package com.zalrotia.sdk.helpers;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.async.LvgAsyncTask;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFileETag;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.services.UploadOfflineFileService;
import com.zalrotia.sdk.utils.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import restmodule.models.BaseModel;

/**
 * Handles server pushes that move pending uploads to other claims or restart them. Each job stops
 * the upload service, resets rows, and then restarts or schedules the upload job.
 */
public class UploadCleanHelper {
    private static final String TAG = "UploadCleanHelper";

    /**
     * The "change_claim" payload is a JSON map from an old claim id, as a string, to a new claim
     * id.
     */
    public static void changeClaimByFCM(RemoteMessage remoteMessage) {
        if (remoteMessage == null || remoteMessage.getData() == null) {
            Log.e(TAG, "remoteMessage == null || remoteMessage.getData()");
            return;
        }
        // check that we have a list of new claims in data field
        String mapAsJson = remoteMessage.getData().get("change_claim");
        // we had an error
        if (TextUtils.isEmpty(mapAsJson)) {
            Log.e(TAG, "mapAsJson of new claims is null");
            return;
        }
        Map<String, Integer> map = null;
        try {
            Type type = new TypeToken<Map<String, Integer>>() {
            }.getType();
            map = BaseModel.getGson().fromJson(mapAsJson, type);
        } catch (Exception e) {
            Log.e(TAG, "crash while parse mapAsJson");
            e.printStackTrace();
        }
        if (map == null) {
            Log.e(TAG, "list of new claims is null");
            return;
        }
        // An effectively final copy is needed so the lambda can capture it.
        final Map<String, Integer> map1 = map;
        new LvgAsyncTask<Boolean>(() -> {
            List<UploadFiles> listForUpdate = new ArrayList<>();
            boolean result = false;
            for (Map.Entry<String, Integer> entry : map1.entrySet()) {
                Log.d(TAG, "key: " + entry.getKey() + ", value: " + entry.getValue());
                int claimId = 0;
                try {
                    // A key that is not a number leaves claimId at 0, and that is then queried as
                    // claim 0.
                    claimId = Integer.parseInt(entry.getKey());
                } catch (Exception ignored) {
                }
                List<UploadFiles> claims = UploadFiles.getClaimById(claimId);
                if (!claims.isEmpty()) {
                    listForUpdate.addAll(claims);
                    result = true;
                }
            }
            // The service is stopped only when some file matched, so unrelated pushes do not
            // interrupt uploads.
            if (result) {
                // we should stop upload service
                UploadOfflineFileService.stopUploadService();
                // we should wait some time to be sure at service is stopped
                Thread.sleep(TimeUnit.SECONDS.toMillis(3));
                for (UploadFiles file : listForUpdate) {
                    // find a new claims Id for current file
                    Integer newClaimId = map1.get(String.valueOf(file.getClaimId()));
                    if (newClaimId == null) {
                        continue;
                    }
                    // we are looking for the claim in the DB
                    Claims claimById = Claims.getClaimById(newClaimId);
                    // we do not have a such claim in the db
                    // we should create a new
                    if (claimById == null) {
                        // A missing claim is created as a non-local placeholder whose ticket id is
                        // the new id, so files can be attached before the claim syncs.
                        claimById = new Claims();
                        claimById.setIsLocal(false);
                        claimById.setTicketId(newClaimId);
                        claimById.save();
                    }
                    clearUploadData(file, claimById);
                }
            }
            return result;
        }, success -> {
            if (success) {
                LvgUploadJobService.startImmediately("FCM -> changeClaimByFCM()");
            }
        }, e -> {
            Log.e(TAG, "we have an error while claims are updating");
            e.printStackTrace();
            LvgUploadJobService.planeJob();
        }).execute();

    }

    /**
     * Resets every upload and server-side identifier, so the file is sent again from byte 0 under
     * a new upload session. The part ETags are cleared outside the transaction, so a later failure
     * leaves them already removed. If newClaim is null, the file keeps its current claim.
     */
    private static void clearUploadData(UploadFiles file, Claims newClaim) {
        Log.d(TAG, "clearUploadData for " + file.getId());
        UploadFileETag.clearPartETags(file);
        ActiveAndroid.beginTransaction();
        try {
            // we should prepare file to upload
            file.setStatus(-3);
            // we should clear the demonstration code
            file.setDemonstrationCode("");
            file.setDemonstrationUUID("");
            file.setDemonstrationId(0);
            // Clear the AWS file upload ID, so that AWS will start fresh
            file.setAwsUploadId(null);
            file.setAwsIsUpload(false);
            file.setDemoRequestID(null);
            // Set the AWS file upload key to null, so that AWS will start fresh
            file.setAwsKey(null);
            file.setAwsPolicy(null);
            file.setAwsSignature(null);
            file.setDemonstrationId(0);
            file.setDemonstrationUUID(null);
            file.setDemoRequestID(null);
            file.setDemonstration(null);
            file.setDemonstrationCode(null);
            file.setVideoRequestID(null);
            file.setVideoUUID(null);
            file.setPhotoRequestID(null);
            file.setPhotoUUID(null);
            file.setAttachmentUUID(null);
            // when upload file service were stopped we already uploaded some data
            // so we should set offset to 0
            file.setOffset(0L);
            if (newClaim != null) {
                file.setClaimId(newClaim.getTicketId());
                file.setClaims(newClaim);
            }
            file.save();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * The "change_files" payload is a JSON map from a target claim id to the ids of the files to
     * move there. The service is stopped even if the map turns out empty.
     */
    public static void changeClaimForFilesByFCM(RemoteMessage remoteMessage) {
        if (remoteMessage == null || remoteMessage.getData() == null) {
            Log.e(TAG, "remoteMessage == null || remoteMessage.getData()");
            return;
        }
        // check that we have a list of new claims in data field
        String mapAsJson = remoteMessage.getData().get("change_files");
        // we had an error
        if (TextUtils.isEmpty(mapAsJson)) {
            Log.e(TAG, "changeClaimForFilesByFCM -> mapAsJson of new claims is null");
            return;
        }
        Map<String, List<Integer>> map = null;
        try {
            Type type = new TypeToken<Map<String, List<Integer>>>() {
            }.getType();
            map = BaseModel.getGson().fromJson(mapAsJson, type);
        } catch (Exception e) {
            Log.e(TAG, "changeClaimForFilesByFCM -> crash while parse mapAsJson");
            e.printStackTrace();
        }
        if (map == null) {
            Log.e(TAG, "list with IDs of files is null");
            return;
        }
        final Map<String, List<Integer>> map1 = map;
        new LvgAsyncTask<Boolean>(() -> {
            // we should stop upload service
            UploadOfflineFileService.stopUploadService();
            // we should wait some time to be sure at service is stopped
            Thread.sleep(TimeUnit.SECONDS.toMillis(3));
            for (Map.Entry<String, List<Integer>> entries : map1.entrySet()) {
                // -1 marks a key that failed to parse, and that entry is skipped.
                int claimId = -1;
                try {
                    claimId = Integer.parseInt(entries.getKey());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (claimId == -1) {
                    continue;
                }
                // we are looking for the claim in the DB
                Claims newClaim = Claims.getClaimById(claimId);
                // we do not have a such claim in the db
                // we should create a new
                if (newClaim == null) {
                    newClaim = new Claims();
                    newClaim.setIsLocal(false);
                    newClaim.setTicketId(claimId);
                    newClaim.save();
                }
                // A null file list in the JSON would throw here, and the error handler would then
                // schedule the job.
                for (Integer fileId : entries.getValue()) {
                    UploadFiles file = UploadFiles.getUploadFilesById(fileId);
                    if (file == null) {
                        continue;
                    }
                    clearUploadData(file, newClaim);
                }
            }
            return true;
        }, success -> {
            if (success) {
                LvgUploadJobService.startImmediately("FCM -> changeClaimForFilesByFCM()");
            }
        }, e -> {
            Log.e(TAG, "we have an error while files are updating");
            e.printStackTrace();
            LvgUploadJobService.planeJob();
        }).execute();

    }

    /**
     * Only marks the uploading files for preparing again. Their upload progress and identifiers
     * are kept.
     */
    public static void setAllFilesAsPrepare() {
        new LvgAsyncTask<Boolean>(() -> {
            // we should stop upload service
            UploadOfflineFileService.stopUploadService();
            // we should wait some time to be sure at service is stopped
            Thread.sleep(TimeUnit.SECONDS.toMillis(3));
            List<UploadFiles> files = UploadFiles.getAllUploadingFiles();
            if (!files.isEmpty()) {
                Log.d(TAG, "UploadOfflineFileService -> setAllFilesAsPrepare " + files.size() + " files");
                for (UploadFiles file : files) {
                    file.setStatus(-3);
                    file.save();
                }
            }
            return true;
        }, success -> {
            if (success) {
                LvgUploadJobService.startImmediately("FCM -> setAllFilesAsPrepare()");
            }
        }, e -> {
            Log.e(TAG, "we have an error while setAllFilesAsPrepare");
            e.printStackTrace();
            LvgUploadJobService.planeJob();
        }).execute();
    }

    /**
     * Fully resets every uploading file while leaving its claim unchanged.
     */
    public static void reloadFiles() {
        new LvgAsyncTask<Boolean>(() -> {
            // we should stop upload service
            UploadOfflineFileService.stopUploadService();
            // we should wait some time to be sure at service is stopped
            Thread.sleep(TimeUnit.SECONDS.toMillis(3));
            List<UploadFiles> files = UploadFiles.getAllUploadingFiles();
            if (!files.isEmpty()) {
                Log.d(TAG, "UploadOfflineFileService -> reloadFiles " + files.size() + " files");
                for (UploadFiles file : files) {
                    clearUploadData(file, null);
                }
            }
            return true;
        }, success -> {
            if (success) {
                LvgUploadJobService.startImmediately("FCM -> setAllFilesAsPrepare()");
            }
        }, e -> {
            Log.e(TAG, "we have an error while setAllFilesAsPrepare");
            e.printStackTrace();
            LvgUploadJobService.planeJob();
        }).execute();
    }

}
