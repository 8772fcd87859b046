/*
 * Holds the state of one claim report flow in a process-wide singleton: claim id, questionnaire
 * types, photo selection, report settings and the generated PDF path. The report activity
 * registers itself through setActivity, and the presenter calls back into it to refresh the UI,
 * hide spinners, show alerts and switch fragments; results that arrive asynchronously reach it
 * only while it is resumed. Photos are loaded into claimsPhotoList by preparePhotoList, then
 * turned into uuid/title entries in reportPhotoData by fillPresenterPhotoData or updatePhotoData.
 * That list, together with the selected type id and the filtered answers, is what
 * postReportToServer sends and what makeOfflineSyncTask queues. clear() drops the instance, so the
 * next getInstance starts with empty fields.
 */
package com.zalrotia.sdk2.controllers.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.core.util.Pair;
import androidx.lifecycle.Lifecycle;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.async.LvgAsyncTask;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.DateUtilities;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.LvgBaseReportActivity;
import com.zalrotia.sdk2.adapters.ReportAnswersAdapter;
import com.zalrotia.sdk2.adapters.ReportTitleAdapter;
import com.zalrotia.sdk2.helpers.AttachmentHelper;
import com.zalrotia.sdk2.net.Net;
import com.zalrotia.sdk2.starters.Sdk3CameraStarter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import restmodule.models.Email;
import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.photos.Photo;
import restmodule.models.ticket.report.ReportModel;
import restmodule.net.wrappers.ReportWrapper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Callers read and write the public fields directly, and the values persist across screens until
 * clear() replaces the instance.
 */
public class ReportPresenter {

    private static final String TAG = ReportPresenter.class.getSimpleName();

    /**
     * Created lazily by getInstance and set back to null by clear.
     */
    private static ReportPresenter instance;

    /**
     * May hold a local claim id; getClaimId swaps it for the remote id once the local claim is
     * gone.
     */
    private int claimId;
    private LvgBaseReportActivity activity;

    public Map<String, ReportModel.Questionary.Type> typesHashMap;
    public List<String> typesNamesList;
    public ReportAnswersAdapter answersAdapter;
    public ReportTitleAdapter titleAdapter;
    public String currentScreen;
    public List<Photo> claimsPhotoList;
    public String selectedTypeName;
    public String pdfFilePath;
    /**
     * Chooses the photo source in preparePhotoList and the title logic in getShareScreenTitle.
     */
    public boolean isOfflineReport;
    public int pdfSystemNameId;
    /**
     * Uuid hash and title pairs sent with the report; their order follows the photo list they were
     * built from.
     */
    public ArrayList<ReportWrapper.ReportPhotos> reportPhotoData;
    public ReportModel.Settings reportSettings;
    /**
     * Each photo is paired with its selected flag; getSelectedPhotoCount counts a null flag as
     * unselected.
     */
    public ArrayList<Pair<Photo, Boolean>> selectedPhotos;
    public ArrayList<Photo> sortedPhotos;
    public ReportModel.ReportResult reportResult;

    private ReportPresenter() {
    }

    public static ReportPresenter getInstance() {
        if (instance == null) {
            instance = new ReportPresenter();
        }
        return instance;
    }

    /**
     * Get ClaimId, replaced by the new remote id if the local claim no longer exists
     */
    public int getClaimId() {
        // If no claim exists for the stored id, CommonSingleton is asked for the remote id
        // recorded for it, and the field is overwritten so later calls use the new id.
        // getPageTitle and offlinePdfIsCreated read the field directly, without this lookup.
        Claims claimById = Claims.getClaimById(claimId);
        if (claimById == null) {
            claimId = CommonSingleton.getInstance().getNewRemoteIdFromRecentlyUpdatedClaim(claimId);
        }
        return claimId;
    }

    /**
     * Set ClaimId
     */
    public void setClaimId(int claimId) {
        this.claimId = claimId;
    }

    public void setActivity(LvgBaseReportActivity activity) {
        this.activity = activity;
    }

    public static void clear() {
        instance = null;
    }

    /**
     * The first call builds one entry per photo. Later calls keep the existing entries, with their
     * titles, for photos still present, in the new photo order, and add none for new photos.
     * Example: existing A, B, C with photosToFill C, A, D gives C, A.
     */
    public void fillPresenterPhotoData(ArrayList<Photo> photosToFill) {
        if (reportPhotoData == null) {
            reportPhotoData = new ArrayList<>();
            for (Photo photo : photosToFill) {
                String title = "";
                // getTitle is cast to String; any failure leaves the title empty rather than
                // aborting the loop.
                try {
                    if (photo.getTitle() != null) {
                        title = (String) photo.getTitle();
                    }
                } catch (Exception ignored) {

                }
                reportPhotoData.add(new ReportWrapper.ReportPhotos(photo.getUuidHash(), title));
            }
        } else {
            final ArrayList<ReportWrapper.ReportPhotos> reportPhotosArrayList = new ArrayList<>(reportPhotoData);
            reportPhotoData = new ArrayList<>();
            final HashMap<String, ReportWrapper.ReportPhotos> uuidHashToReportPhoto = new HashMap<>();
            for (ReportWrapper.ReportPhotos reportPhoto : reportPhotosArrayList) {
                uuidHashToReportPhoto.put(reportPhoto.getUuidHash(), reportPhoto);
            }
            for (Photo photo : photosToFill) {
                if (uuidHashToReportPhoto.containsKey(photo.getUuidHash())) {
                    reportPhotoData.add(uuidHashToReportPhoto.get(photo.getUuidHash()));
                }
            }
        }
    }

    /**
     * Get Page Title by PhotosCount && Current Date Time
     */
    public String getPageTitle() {

        // Requires a claim with this id and a claimsPhotoList filled by preparePhotoList. Example:
        // claim 42 with three photos gives "Claim #42 pictures " followed by the current time in
        // d/M/yyyy h:mm a. A local claim with one photo gives "Claim #Offline picture ..."; zero
        // photos also uses the singular.
        Claims claim = Claims.getClaimById(claimId);
        SimpleDateFormat sdf = new SimpleDateFormat("d/M/yyyy h:mm a", Locale.getDefault());

        String line1 = "Claim #";
        line1 += (claim.isLocal() ? "Offline" : claimId);
        line1 += (claimsPhotoList.size() > 1 ? " pictures" : " picture");
        line1 += " " + sdf.format(new Date());

        return line1;
    }

    /**
     * Get Share Screen Title by Pdf Name
     */
    public String getShareScreenTitle() {

        // For an offline report that already has a PDF, the title is the PDF's file name;
        // otherwise it falls back to the page title.
        if (isOfflineReport && pdfFilePath != null) {

            // Path to Report Folder
            String path = new File(pdfFilePath).getParent() + "/";

            // Strips the parent folder and its slash, so "/x/reports/r.pdf" becomes "r.pdf".
            String title = pdfFilePath.replace(path, "");

            return title;
        } else {
            return getPageTitle();
        }
    }

    /**
     * Get the selected photos count
     */
    public int getSelectedPhotoCount() {

        // Null means the select screen has not been set up or was reset by clearSelectScreen.
        if (selectedPhotos == null) return 0;

        int selectedCount = 0;
        for (Pair<Photo, Boolean> pair : selectedPhotos) {
            if (pair.second != null && pair.second) {
                selectedCount += 1;
            }
        }
        return selectedCount;
    }

    /**
     * Select/Deselect single Photo by uuid hash
     */
    public void setSelectedPhoto(final Photo photoTosSelect, final boolean select) {
        // Matches by uuid hash and replaces every matching pair with a new pair holding the given
        // photo and flag. If nothing matches, the selection is left unchanged.
        for (int i = 0; i < selectedPhotos.size(); i++) {
            if (selectedPhotos.get(i).first.getUuidHash().equals(photoTosSelect.getUuidHash())) {
                selectedPhotos.set(i, new Pair<>(photoTosSelect, select));
            }
        }
    }

    /**
     * Report PDF Callback
     */
    public void offlinePdfIsCreated(String pdfPathFile) {

        // A null path means generation failed; in that case reportResult and pdfFilePath keep
        // their previous values.
        if (pdfPathFile != null) {

            Log.d(TAG, "pdf created! " + pdfPathFile);

            reportResult = new ReportModel.ReportResult();
            this.pdfFilePath = pdfPathFile;

            // Saving the PDF as a claim attachment runs on a background task, so the UI update
            // below does not wait for it.
            new LvgAsyncTask<>(() -> {
                AttachmentHelper.saveOfflineReportAsAttachment(
                        claimId,
                        pdfPathFile
                );
                return null;
            }).execute();
        } else {

            Log.e(TAG, "pdf non created because error ");
        }

        // The spinner is hidden and, if the activity is resumed, the share screen is shown,
        // whether or not the PDF was created.
        if (activity != null) {
            activity.showSpinner(false);
            if (activity.getLifecycle()
                    .getCurrentState() == Lifecycle.State.RESUMED)
                activity.showFragment("SHARE_SCREEN");
        }
    }

    public List<ReportModel.Questionary.QuestionnaireUnit> getUnitsByTypeName() {
        // Returns the units of the selected type, or a new empty list when the type is unset,
        // unknown or has no units; it never returns null.
        if (!TextUtils.isEmpty(selectedTypeName) && typesHashMap != null && typesHashMap.containsKey(selectedTypeName)) {
            ReportModel.Questionary.Type selectedType = typesHashMap.get(selectedTypeName);
            if (selectedType != null && selectedType.units != null && selectedType.units.size() > 0) {
                return selectedType.units;
            }
        }
        return new ArrayList<>();
    }

    /**
     * Prepare Photos Collection
     */
    public void preparePhotoList() {
        // Photos without an id get the hashCode of their uuid hash as their id.
        claimsPhotoList = Photo.getCurrentClaimDetailsPhotoCollection(claimId, isOfflineReport);
        for (Photo photo : claimsPhotoList) {
            if (photo.getId() == null) {
                photo.setId(photo.getUuidHash().hashCode());
            }
        }
        if (activity != null) {
            activity.updateUI();
            // The UI is refreshed first, and the no-content alert is shown only for an empty photo
            // list.
            if (claimsPhotoList.size() == 0) {
                activity.showNoContentAlert();
            }
        }
    }

    /**
     * Falls back to the word "email" when the profile has no address. The leading space is part of
     * the value inserted into the string resource.
     */
    public String getDefaultGenerationMessage() {
        String email = " email";
        UserProfile currentUser = Users.getCurrentUserLogin().getUserProfile();
        if (currentUser != null && currentUser.getEmail() != null) {
            email = " " + currentUser.getEmail();
        }
        Context context = LvgApplication.getContext();
        return context.getString(R.string.report_interrupted, email);
    }

    /**
     * Make Offline Sync Task
     */
    public void makeOfflineSyncTask() {

        // Two tasks are queued in order: a notification email first, then the report itself.
        String emailTitle = Email.getMailTitle(String.format("Offline Report with MIXED Content was created. %s", DateUtilities.getCurrentDateTimeAsString()));
        String emailBody = Email.getDefaultBody();
        SyncTasks.addTask(new Email("SUCCESS", emailTitle, emailBody));

        // Uses getClaimId so a claim that has since synced is queued under its remote id.
        // getSelectedTypeId requires selectedTypeName to be a key in typesHashMap.
        final ReportWrapper rw = new ReportWrapper(getClaimId(), getSelectedTypeId(),
                getSelectedPhotos(), getAllUnitsToServerSending());
        SyncTasks.addTask(rw);

        if (activity != null) {
            String settingsMessage = getSettingsMessage();
            String defaultMessage = getDefaultGenerationMessage();
            // The trimmed end message from settings wins unless it is null or blank after
            // trimming.
            String message = TextUtils.isEmpty(settingsMessage) ? defaultMessage : settingsMessage;
            activity.showSendingAlert(message);
        }
    }

    /**
     * Get Photos That Will Attach To The Report
     */
    public ArrayList<ReportWrapper.ReportPhotos> getSelectedPhotos() {
        // Returns the live list rather than a copy; it is null until the photo data is filled.
        return reportPhotoData;
    }

    /**
     * Get All Answers Of The Current Report Questionary
     */
    public ArrayList<ReportWrapper.ReportAnswers> getAllUnitsToServerSending() {

        // Requires answersAdapter to be set; both the units and the collected answers come from
        // it.
        List<ReportModel.Questionary.QuestionnaireUnit> questionary = answersAdapter.getAll();
        ArrayList<ReportWrapper.ReportAnswers> answers = answersAdapter.prepareAnswersForServer();

        ArrayList<ReportWrapper.ReportAnswers> filteredAnswers = new ArrayList<>();
        for (ReportModel.Questionary.QuestionnaireUnit questionnaireUnit : questionary) {

            // Visibility is recomputed against the adapter's current options before filtering, so
            // answers to hidden questions are not sent.
            questionnaireUnit.updateShowing(answersAdapter.options);
            if (questionnaireUnit.isShowing()) {
                questionnaireUnit.isHeading();
                if (questionnaireUnit.isQuestion()) {
                    // Each visible question yields exactly one answer, in questionnaire order. A
                    // missing or empty answer is sent with empty content, and non-question units
                    // are skipped.
                    ReportWrapper.ReportAnswers foundAnswer = ReportWrapper.findAnswerFromUnits(questionnaireUnit.unitId, answers);
                    if (foundAnswer == null) {
                        foundAnswer = new ReportWrapper.ReportAnswers(questionnaireUnit.unitId, "");
                    }
                    if (TextUtils.isEmpty(foundAnswer.content)) {
                        foundAnswer.content = "";
                    }
                    filteredAnswers.add(foundAnswer);
                }
            }
        }

        return filteredAnswers;
    }


    public void updateSortedPhotos() {
        // A sorted list whose size no longer matches the selected count is discarded as stale.
        if (sortedPhotos != null && getSelectedPhotoCount() != sortedPhotos.size()) {
            sortedPhotos = null;
        }
        // Requires reportSettings to be non-null and each selection flag to be non-null. When
        // sorting is disabled, the sorted list is simply the selected photos in selection order.
        if (reportSettings.isSortingDisabled()) {
            // disable sorting -> create photos from selected list
            final ArrayList<Photo> photos = new ArrayList<>();
            for (Pair<Photo, Boolean> pair1 : selectedPhotos) {
                if (pair1.second) {
                    photos.add(pair1.first);
                }
            }
            sortedPhotos = photos;
        }
    }

    /**
     * Selected Type ID
     */
    public int getSelectedTypeId() {
        // Requires selectedTypeName to be a key in typesHashMap.
        return typesHashMap.get(selectedTypeName).typeId;
    }

    /**
     * Post the report to the server
     */
    public void postReportToServer(final Net net) {

        // With no Net instance, nothing is sent and no callback runs.
        if (net == null) return;

        // All arguments are computed before the request starts. Both callbacks do nothing unless
        // the activity is resumed when the response arrives.
        net.postReport(new Callback<ReportModel.ReportResult>() {
            @Override
            public void success(ReportModel.ReportResult result, Response response) {
                if (activity != null && Lifecycle.State.RESUMED == activity.getLifecycle().getCurrentState()) {
                    activity.afterPostReport(result);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (activity != null && Lifecycle.State.RESUMED == activity.getLifecycle().getCurrentState()) {
                    activity.showSpinner(false);
                    LvgDialogs.showErrorAlert(
                            activity,
                            "generate_server_error_alert",
                            null,
                            activity.getString(R.string.failed_to_generate_report),
                            null
                    );
                }
            }
        }, getClaimId(), getSelectedTypeId(), getSelectedPhotos(), getAllUnitsToServerSending());

    }

    public void startOfflineCamera() {

        // Start the camera after a short delay, only if the activity is still resumed
        new Handler(Looper.getMainLooper()).postDelayed(() -> {

            StreamActivityConf.Builder conf = new StreamActivityConf.Builder();
            conf.setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM);
            conf.setSpeedTestVisibility(View.GONE);
            conf.setPitchGaugeVisibility(View.VISIBLE);

            StreamActivityConf sdk3Conf = conf.build();
            WorkStatus status = WorkStatus.OFFLINE_MODE;

            if (activity != null && Lifecycle.State.RESUMED == activity.getLifecycle().getCurrentState()) {
                new Sdk3CameraStarter().start(
                        activity,
                        1754,
                        sdk3Conf,
                        Claims.getSelectCurrentTicketId(),
                        status
                );
                activity.showSpinner(false);
            }
        }, 500);
    }

    public ReportModel.Settings getReportSettings() {
        // When no settings are stored, returns a fresh default object without storing it.
        return reportSettings == null ? new ReportModel.Settings() : reportSettings;
    }

    /**
     * Get clear Message from Settings model
     */
    public String getSettingsMessage() {

        // Returns null when there are no settings or no end message; otherwise returns the message
        // trimmed.
        if (reportSettings != null && reportSettings.getPdfEndMessage() != null) {
            String endMessage = reportSettings.getPdfEndMessage().trim();
            return endMessage;
        }

        return null;
    }

    /**
     * Resets only the select-screen state; reportPhotoData and the questionnaire are kept.
     */
    public void clearSelectScreen() {
        selectedPhotos = null;
        sortedPhotos = null;
        titleAdapter = null;
    }

    public void addTagsToUploadFiles() {
        // Each selected photo's title is written as a tag on the first match among a pending photo
        // upload, a pending attachment upload and a stored photo file. A photo found in none of
        // these gets no tag.
        ArrayList<ReportWrapper.ReportPhotos> photos = new ArrayList<>(getSelectedPhotos());
        for (ReportWrapper.ReportPhotos photo : photos) {
            String tag = photo.getTitle();
            String uuid = photo.getUuidHash();
            UploadFiles uploadFile = UploadFiles.getPhotoFileByHash(uuid);
            if (uploadFile == null) {
                uploadFile = UploadFiles.getAttachmentFileByHash(uuid);
            }
            if (uploadFile != null) {
                uploadFile.replaceTagWithTransaction(tag);
            } else {
                // no pending upload file -> tag the stored photo file
                PhotoFiles photoFile = PhotoFiles.getFileByUuid(uuid);
                if (photoFile != null) {
                    photoFile.replaceTagWithTransaction(tag);
                }
            }
        }
    }

    public void updatePhotoData() {
        // With no report photo entries there is nothing to reconcile, and the list stays as it is.
        if (reportPhotoData == null || reportPhotoData.size() == 0) {
            return;
        }
        List<String> existedHashes = new ArrayList<>();
        List<ReportWrapper.ReportPhotos> newReportPhoto = new ArrayList<>();
        List<ReportWrapper.ReportPhotos> secondPartPhoto = new ArrayList<>();
        Map<String, Boolean> hashMap = new HashMap<>();
        // Collects the uuid hashes of the current photos, skipping empty ones.
        for (Photo photo : claimsPhotoList) {
            String uuidHash = photo.getUuidHash();
            if (TextUtils.isEmpty(uuidHash)) continue;
            existedHashes.add(uuidHash);
        }
        // Entries whose hash still belongs to a current photo are kept first; the rest are set
        // aside for resolution.
        for (ReportWrapper.ReportPhotos reportPhoto : reportPhotoData) {
            String uuidHash = reportPhoto.getUuidHash();
            if (TextUtils.isEmpty(uuidHash)) continue;
            if (existedHashes.contains(uuidHash)) {
                newReportPhoto.add(reportPhoto);
                hashMap.put(uuidHash, true);
            } else {
                secondPartPhoto.add(reportPhoto);
            }
        }
        // The hash of a set-aside entry is looked up as an upload file path. When found, the entry
        // takes the file's photo UUID, or its attachment UUID if the photo UUID is empty. Entries
        // that are not found are dropped.
        for (ReportWrapper.ReportPhotos reportPhoto : secondPartPhoto) {
            UploadFiles uploadFileByPath = UploadFiles.getUploadFileByPath(reportPhoto.getUuidHash());
            if (uploadFileByPath != null) {
                String uuidHash;
                if (TextUtils.isEmpty(uploadFileByPath.getPhotoUUID())) {
                    uuidHash = uploadFileByPath.getAttachmentUUID();
                } else {
                    uuidHash = uploadFileByPath.getPhotoUUID();
                }
                reportPhoto.setUuidHash(uuidHash);
                hashMap.put(uuidHash, true);
                newReportPhoto.add(reportPhoto);
            }
        }
        // Current photos without an entry are appended, with an empty title by default. Example:
        // entries A and P, where P resolves to B, with photos A, B, C, give A, B, C.
        for (Photo photo : claimsPhotoList) {
            String uuidHash = photo.getUuidHash();
            if (!hashMap.containsKey(uuidHash)) {
                String photoTitle = (String) photo.getTitle();
                if (photoTitle == null) photoTitle = "";
                ReportWrapper.ReportPhotos photoData = new ReportWrapper.ReportPhotos(uuidHash, photoTitle);
                newReportPhoto.add(photoData);
            }
        }
        reportPhotoData = new ArrayList<>(newReportPhoto);
    }

    /**
     * Requires setActivity to have been called with a non-null activity.
     */
    public View findActivityViewById(int id) {
        return activity.findViewById(id);
    }

}
