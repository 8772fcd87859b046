/*
 * Shows one self-service claim by loading its ticket details over the network, merging them with
 * locally stored uploads, and filling the screen view's customer, contact, notes, photo, video and
 * document sections. The current claim id comes from CommonSingleton. onResume either sends a
 * details request or, when the static ticketDetailed is already set, rebuilds the adapters
 * straight away. A details reply arrives in onNewNetEvent under request id 27 or 31, which then
 * asks for settings under id 4, and updateUIbySettings finishes the refresh. Pickers and camera
 * flows come back through onActivityResult, and SaveHelper instances report through one shared
 * NotifyUiCallback while EventBus upload and UI events keep the progress block current.
 */
package com.zalrotia.sdk2.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotia.sdk.FCM;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.LvgBackupActivity;
import com.zalrotia.sdk.activities.LvgStreamActivityPRO;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.activities.events.EventCloseStreamActivity;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.LocalSession;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.helpers.AntiFraudHelper;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.Events.EventPrepareOfflineFiles;
import com.zalrotia.sdk.services.Events.EventUploadComplete;
import com.zalrotia.sdk.services.Events.EventUploadInfo;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.NetworkConnectivityChangeEvent;
import com.zalrotia.sdk2.activities.starters.StartAuthActivity;
import com.zalrotia.sdk2.activities.starters.StartClaimsActivity;
import com.zalrotia.sdk2.activities.starters.StartNotesActivity;
import com.zalrotia.sdk2.adapters.AttachmentsAdapter;
import com.zalrotia.sdk2.adapters.LvgBaseAdapter;
import com.zalrotia.sdk2.adapters.PhotosAdapter;
import com.zalrotia.sdk2.adapters.VideosAdapter;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.controllers.ui.GalleryPresenter;
import com.zalrotia.sdk2.dialog.LoadDocumentDialog;
import com.zalrotia.sdk2.helpers.AttachmentHelper;
import com.zalrotia.sdk2.helpers.SaveHelper;
import com.zalrotia.sdk2.model.GalleryFile;
import com.zalrotia.sdk2.model.RefCodeModel;
import com.zalrotia.sdk2.model.VideoDemonstration;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.starters.Sdk3CameraStarter;
import com.zalrotia.sdk2.utils.ClaimStatus;
import com.zalrotia.sdk2.utils.CustomEulaHelper;
import com.zalrotia.sdk2.utils.LvgCommonUtils;
import com.zalrotia.sdk2.views.SelfServiceMainActivityScreenView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.BaseModel;
import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.models.profile.UserProfile;
import restmodule.models.setting.LvgSettings;
import restmodule.models.ticket.Contact;
import restmodule.models.ticket.Ticket;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.attachment.Attachment;
import restmodule.models.ticket.photos.Photo;
import restmodule.models.ticket.video.Video;

/**
 * Implements the screen view's callback so the view's own back action goes through onBackPressed
 * and its claim-list or finishAffinity choice.
 */
public class SelfServiceMainActivity extends LvgAbstractActivity implements SelfServiceMainActivityScreenView.ViewCallback {

    private static final String TAG = "!!!! " + SelfServiceMainActivity.class.getSimpleName();

    /**
     * Request codes for startActivityForResult. onActivityResult turns PICK_DOCUMENTS, PICK_IMAGE
     * and PICK_VIDEO into a SaveHelper type string, sends PICK_MEDIA and REQ_ID_STREAM_ACTIVITY to
     * pickMediaResults, and sends REQ_PICK_GOOGLE_DOCUMENT_ID to googleContentPickerResult. The
     * values must stay distinct from each other and from the three public Photos codes, or a
     * result would take the wrong branch.
     */
    private static final int
            REQ_ID_STREAM_ACTIVITY = 1003,
            PICK_MEDIA = 1001,
            PICK_VIDEO = 1005,
            PICK_IMAGE = 1004,
            PICK_DOCUMENTS = 1002,
            REQ_PICK_GOOGLE_DOCUMENT_ID = 1009;

    /**
     * Request codes for the Photos app picker. isGooglePhotosContent groups all three, so their
     * results share one path whichever was used. selectContentFromGooglePhotos also takes them as
     * its action argument.
     */
    public static final int
            PICK_MULTIMEDIA_GOOGLE_PHOTOS = 1006,
            PICK_PHOTO_GOOGLE_PHOTOS = 1007,
            PICK_VIDEO_GOOGLE_PHOTOS = 1008;

    /**
     * Static, so it outlives a recreated activity. onCreate keeps it when savedInstanceState is
     * non-null, onDestroy clears it only when the activity is finishing, and clearStaticVariables
     * resets it from outside. Null means the details are not loaded yet. onResume and every list
     * click listener check for that.
     */
    private static TicketDetailed ticketDetailed;
    private TextView splashTextView;
    private SelfServiceMainActivityScreenView screenView;
    private RelativeLayout rlSplash;
    /**
     * Read once in onCreate. It decides whether the photo and video source dialogs offer a third,
     * Photos-app option and whether selectContentFromGooglePhotos starts anything at all.
     */
    private boolean isGooglePhotosInstalled;

    /**
     * Opens the tapped document. A PDF goes to the PDF viewer and anything else to
     * LoadDocumentDialog. A document counts as a PDF when its stored MIME type equals the one
     * MimeTypeMap gives for the pdf extension. The position is used as an index into
     * getDocumentAttachmentsCollection, which initAttachments rebuilds.
     */
    private final LvgBaseAdapter.OnAdapterClickListener attachmentClickListener = position -> {
        if (ticketDetailed == null) {
            return;
        }
        if (ticketDetailed.getDocumentAttachmentsCollection().get(position).getMimeType().equals(MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"))) {
            LvgPdfViewActivity.starter(SelfServiceMainActivity.this, SelfServiceMainActivity.this.claim, ticketDetailed, position);
        } else {
            LoadDocumentDialog loadDocumentDialog = new LoadDocumentDialog(SelfServiceMainActivity.this, SelfServiceMainActivity.this.claim, ticketDetailed, position);
            // The dialog window can be null, so it is checked before the background is made
            // transparent.
            if (loadDocumentDialog.getWindow() != null)
                loadDocumentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            loadDocumentDialog.show();
        }
    };

    /**
     * Opens the slideshow at the tapped position of the cached ticket. Taps are ignored while the
     * details are still loading.
     */
    private final LvgBaseAdapter.OnAdapterClickListener photoClickListener = new LvgBaseAdapter.OnAdapterClickListener() {
        @Override
        public void onItemClick(final int position) {
            if (ticketDetailed == null) {
                return;
            }
            LvgSlideshowActivity.starter(SelfServiceMainActivity.this, ticketDetailed, position);
        }
    };

    /**
     * Groups of videos built by makeVideoAsDemonstration on each adapter rebuild.
     * videoClickListener indexes it with the adapter position to find the tapped group.
     */
    private ArrayList<VideoDemonstration> videoDemonstrationList;
    /**
     * Reassigned in initListeners on each resume and again whenever a details reply is accepted.
     * Most actions read its ticket id for AntiFraudHelper or its local id for the camera and
     * gallery starters.
     */
    protected volatile Claims claim;

    /**
     * Without a connection, a group may play only if hasLocalVideo finds every video in it local.
     * Otherwise a toast says the internet is needed and nothing starts. With a connection, any
     * group plays.
     */
    private final LvgBaseAdapter.OnAdapterClickListener videoClickListener = position -> {
        if (ticketDetailed == null) {
            return;
        }

        if (!CommonUtils.isHasInternetConnection() && !hasLocalVideo(videoDemonstrationList.get(position).getList())) {
            Toast.makeText(SelfServiceMainActivity.this, getString(R.string.error_internet_connection_required_for_video), Toast.LENGTH_SHORT).show();
            return;
        }

        StartVideoViewActivity.starter(SelfServiceMainActivity.this, ticketDetailed, videoDemonstrationList.get(position).getList());
    };
    /**
     * Every SaveHelper started from this screen is added here, so onDestroy can detach the UI
     * callback from each one before the list is cleared.
     */
    private List<SaveHelper> mSaveHelpers;
    /**
     * One callback shared by all SaveHelpers, built once in onCreate.
     */
    private SaveHelper.NotifyUiCallback mNotifyUiCallback;
    /**
     * Set by processErrorBeforeMessage only for code 500 and reset in onCreate. While it is set
     * and there is no connection, onResume shows the failure alert instead of requesting the
     * details again.
     */
    private EventAlert eventWith500Error;

    protected boolean isGooglePhotosInstalled() {
        return isGooglePhotosInstalled;
    }

    /**
     * Removes every sticky EventBus event, including a pending EventRefreshClaimDetail, and
     * forgets the cached ticket, so the next resume requests the details afresh.
     */
    public static void clearStaticVariables() {
        org.greenrobot.eventbus.EventBus.getDefault().removeAllStickyEvents();
        ticketDetailed = null;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh launch drops any ticket cached by an earlier instance. A restored instance keeps
        // it, so onResume can rebuild the lists from memory without a request.
        if (savedInstanceState == null) {
            ticketDetailed = null;
        }
        eventWith500Error = null;
        isGooglePhotosInstalled = CommonUtils.isGooglePhotosInstalled();
        mNotifyUiCallback = makeNewNotifyUICallback();
        // The flag stays true until onDestroy runs with isFinishing true.
        CommonSingleton.getInstance().setSelfServiceDetailsOpened(true);
        setContentView(R.layout.activity_self_service_main);
        rlSplash = findViewById(R.id.rlSplash);
        rlSplash.setVisibility(View.VISIBLE);
        if (rlSplash != null) {
            splashTextView = findViewById(R.id.customSplashMessage);
        }
        screenView = new SelfServiceMainActivityScreenView(findViewById(android.R.id.content), this);
        // Registered as a lifecycle observer, so the screen view follows this activity's lifecycle
        // on its own.
        getLifecycle().addObserver(screenView);
        VoipController.init(SelfServiceMainActivity.class, true);
        // With the base terms unaccepted, the disclaimer is started but this activity carries on.
        // onResume then finishes it while the terms are still unaccepted.
        if (!TermsHelper.isZalrotiaTermsAccepted()) {
            LvgDisclaimerActivity.startActivity(this, SelfServiceMainActivity.class);
        }
        // The custom EULA helper is called with 0 here. When that EULA is enabled but not
        // accepted, the disclaimer opens and this activity finishes before initViews runs.
        if (CustomEulaHelper.isCustomEulaEnabledForClaim(0) && !CustomEulaHelper.isCustomEulaForClaimAccepted(0)) {
            LvgDisclaimerActivity.startActivity(this, SelfServiceMainActivity.class);
            finish();
            return;
        }
        initViews();
        // Clears the stored deep link once this screen is reached, then has AttachmentHelper
        // prepare its list of files already added.
        CommonSingleton.getInstance().setBaseDeepLink(null);
        AttachmentHelper.prepareListAlreadyAdded();
    }

    /**
     * Builds the callback each SaveHelper reports through. Calls with an empty type or message are
     * ignored. The rest are posted to the UI thread, so views can be touched whatever thread the
     * helper calls from. PROGRESS_INFO shows the splash spinner with the message, PROGRESS_ERROR
     * hides it and shows an error alert, and other types do nothing.
     */
    private SaveHelper.NotifyUiCallback makeNewNotifyUICallback() {
        return (type, message) -> {
            if (TextUtils.isEmpty(type) || TextUtils.isEmpty(message)) {
            } else {
                runOnUiThread(
                        () -> {
                            switch (type) {
                                case "PROGRESS_INFO":
                                    showSpinnerDialog(message);
                                    break;
                                case "PROGRESS_ERROR":
                                    dismissSpinnerDialog();
                                    LvgDialogs.showErrorAlert(this, "error_save_helper_ui_update", "", message, null);
                                    break;
                                default:
                                    break;
                            }
                        }
                );
            }
        };
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    /**
     * Reads the current claim from the local store again and binds the top-level buttons. The
     * offline capture, scan, gallery and attachment buttons go through AntiFraudHelper with the
     * claim's ticket id. The email, phone, notes and progress buttons act directly. The notes
     * lambda reads the static ticketDetailed at click time, not at bind time.
     */
    @Override
    protected void initListeners() {
        claim = Claims.getClaimById(CommonSingleton.getInstance().getCurrentTicketId());
        int ticketId = claim.getTicketId();

        screenView.setOfflineButtonListener(new AntiFraudHelper(this, ticketId, () -> captureOfflinePhotoAndVideo(null)));
        screenView.setScanButtonListener(new AntiFraudHelper(this, ticketId, () -> takePhoto(true)));
        screenView.setGalleryButtonListener(new AntiFraudHelper(this, ticketId, this::uploadMediaFilesFromGallery));
        screenView.setAttachmentButtonListener(new AntiFraudHelper(this, ticketId, this::uploadDocuments));
        screenView.setEmailButtonListener(view -> sendEmail());
        screenView.setPhoneButtonListener(view -> cellularCall());
        screenView.setNoteButtonListener(view -> StartNotesActivity.run(this, ticketDetailed, false));
        screenView.setProgressListener(view -> startActivity(new Intent(this, LvgSyncFilesActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!TermsHelper.isZalrotiaTermsAccepted()) {
            finish();
        }
        // The listeners are rebound on every resume because initListeners is also where claim is
        // refreshed.
        initListeners();
        updateSyncProgress();
        // Without cached details there are two cases. If a 500 error was saved and there is no
        // connection, the failure alert is shown with processErrorAfterMessage as its OK action.
        // Otherwise the details are requested with the spinner. With cached details, the adapters,
        // plus buttons and settings-driven buttons are rebuilt from memory with no network call.
        if (ticketDetailed == null) {
            if (eventWith500Error != null && !CommonUtils.isHasInternetConnection()) {
                String message = LvgApplication.toString(R.string.failed_to_get_claim_details);
                LvgDialogs.OnOk process = () -> processErrorAfterMessage(eventWith500Error);
                LvgDialogs.removeTag("global_error_observer_sdk3");
                LvgDialogs.showErrorAlert(this, "global_error_observer_sdk3", "", message, process);
            } else {
                updateTicketDetails(false);
            }
        } else {
            makeAdapters(ticketDetailed);
            makeListenersForPlusButtons();
            updateUIbySettings(CommonSingleton.getInstance().getServerSetting());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Checked after every resume. If the user returns from the permission screen with a
        // permission still missing, that screen starts again.
        if (!PermissionUtil.checkPermissions(this, Injection.injectPermissions())) {
            PermissionRequestActivity.starter(this);
        }
    }

    /**
     * Each progress event refreshes the pending-file count and the current file's progress on the
     * screen view.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onEventUploading(EventUploadInfo eventUploadInfo) {
        updateSyncProgress();
        screenView.setProgress(eventUploadInfo.currentUploadFileProgress);
    }

    /**
     * A finished upload only refreshes the pending count, which hides the progress block once the
     * count reaches 0.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onEventUploadComplete(EventUploadComplete eventUploadComplete) {
        updateSyncProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each helper's UI callback is set to null on every destroy, including a recreation. A
        // helper still running then has no way to post to this instance.
        if (getSaveHelpers().size() > 0) {
            for (SaveHelper saveHelper : getSaveHelpers()) {
                saveHelper.setUiNotifyCallback(null);
            }
        }
        getSaveHelpers().clear();

        // Only a finishing activity stops calls, forgets the cached ticket, clears the screen
        // view's stored values and resets the opened flag. A recreated activity leaves the static
        // ticket for its successor.
        if (isFinishing()) {
            stopCall();
            ticketDetailed = null;
            screenView.clearStoredValues();
            CommonSingleton.getInstance().setSelfServiceDetailsOpened(false);
        }
    }

    /**
     * Stops any VoIP call, posts the event that closes the stream activity, and sets the app work
     * status back to offline mode.
     */
    private void stopCall() {
        VoipController.globalStop();
        EventCloseStreamActivity.postEventCloseStreamActivity();
        CommonSingleton.getInstance().setAppWorkStatus(WorkStatus.OFFLINE_MODE);
    }

    /**
     * Replies are matched by request id. Id 4 carries settings. Id 31 carries details requested
     * with an FCM token, and id 27 carries details requested without one. Both ticket branches
     * replace claim, fill the screen, write a view audit entry and request settings. Only branch
     * 31 also stores the reference code for VoIP.
     */
    @Override
    public void onNewNetEvent(NetEvent message) {
        super.onNewNetEvent(message);
        switch (message.getMetaData().getRequestId()) {
            // Settings reply. It is stored globally and applied to the main action and the
            // buttons, which is the last step of a details refresh.
            case 4:
                LvgSettings settings = (LvgSettings) message.getPayload();

                CommonSingleton.getInstance().setServerSetting(settings);
                updateUIbySettings(settings);
                break;
            case 31:
                final TicketDetailed ticketDetailed = (TicketDetailed) message.getPayload();
                Log.d(TAG + " onNewNetEvent GET_TICKET_DETAILS_WITH_FCM_TOKEN ticketDetailed.getId() = " + ticketDetailed.getId());

                // A reply for a ticket other than the current claim's is dropped. For example,
                // with current ticket 12 and a reply for 15, the method returns without touching
                // the screen. When no local claim is found, the reply is accepted.
                final Claims currentClaimThatGotEarly = Claims.getClaimById(CommonSingleton.getInstance().getCurrentTicketId());
                if (currentClaimThatGotEarly != null) {
                    if (currentClaimThatGotEarly.getTicketId() != ticketDetailed.getId()) {
                        Log.e(TAG + " IGNORE UPDATE because currentClaimThatGotEarly.getTicketId() != ticketDetailed.getId() -> " + currentClaimThatGotEarly.getTicketId() + " - " + ticketDetailed.getId());
                        return;
                    }
                }

                // The in-memory claim is replaced by one built from the reply. A ref code object
                // that parses into a RefCodeModel has its code and id stored in the VoIP
                // preferences.
                this.claim = ticketDetailed.toLocalModel(ticketDetailed.getId());
                RefCodeModel rc = RefCodeModel.fromJSON(BaseModel.toJSON(ticketDetailed.getRefCodeObject()), RefCodeModel.class);
                if (rc != null) {
                    VoipController.getPrefs().setRefCode(rc.getRefCode());
                    VoipController.getPrefs().setRefCodeID(rc.getRefId());
                }
                // Fills the screen and sets the static ticket before settings are requested.
                // updateUIbySettings and checkClosedTicketsFeatureEnabled read that field when the
                // id 4 reply arrives.
                fillTicketDetail(ticketDetailed);

                Audit.add(JSONAudit.create()
                        .objectType("ticket")
                        .objectId(String.valueOf(ticketDetailed.getId()))
                        .level("tenant")
                        .eventType("view")
                        .eventStatus("success"));

                // Settings are requested with id 4 and this screen's hashCode, so the reply comes
                // back into the case 4 branch of this method.
                getNet().getSettings(new NetMetaData(4, hashCode), "ticket", ticketDetailed.getId());
                break;

            case 27:
                final TicketDetailed ticketDetails = (TicketDetailed) message.getPayload();

                Log.d(TAG + " onNewNetEvent GET_SELF_SERVICE_TICKET_DETAILS ticketDetailed.getId() = " + ticketDetails.getId());

                // Same current-claim guard as in branch 31, applied to the tokenless reply.
                final Claims currentClaimThatSetEarly = Claims.getClaimById(CommonSingleton.getInstance().getCurrentTicketId());
                if (currentClaimThatSetEarly != null) {
                    if (currentClaimThatSetEarly.getTicketId() != ticketDetails.getId()) {
                        Log.e(TAG + " IGNORE UPDATE currentClaimThatSetEarly.getTicketId() != ticketDetailed.getId() -> " + currentClaimThatSetEarly.getTicketId() + " - " + ticketDetails.getId());
                        return;
                    }
                }

                this.claim = ticketDetails.toLocalModel(ticketDetails.getId());
                fillTicketDetail((TicketDetailed) message.getPayload());
                Audit.add(JSONAudit.create()
                        .objectType("ticket")
                        .objectId(String.valueOf(ticketDetails.getId()))
                        .level("tenant")
                        .eventType("view")
                        .eventStatus("success"));
                getNet().getSettings(new NetMetaData(4, hashCode), "ticket", ticketDetails.getId());
                break;
        }
    }

    /**
     * Runs before the error message is shown. It hides the spinner and keeps only code 500
     * failures for onResume.
     */
    @Override
    public void processErrorBeforeMessage(EventAlert event) {
        dismissSpinnerDialog();
        if (event.errorCode == 500) {
            eventWith500Error = event;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String type = null;
        // A cancelled or failed result still starts the upload job immediately and posts the
        // save-stopped UI event. That event hides the spinner and rebuilds the lists from the
        // local ticket.
        if (Activity.RESULT_OK != resultCode) {
            LvgUploadJobService.startImmediately(TAG + " onActivityResult()");
            EventUpdateUI.postUISaveFileStopped(null);
            return;
        }
        // Photos-app results are processed at once when online. Offline, an alert warns that only
        // local files will work, and the result is processed when the user presses OK.
        if (isGooglePhotosContent(requestCode)) {
            if (CommonUtils.isHasInternetConnection()) {
                googleContentPickerResult(data);
            } else {
                LvgDialogs.showErrorAlert(this,
                        "GooglePhotosInternetAllert",
                        getString(R.string.error_no_network),
                        getString(R.string.only_local_files),
                        new LvgDialogs.OnOk() {
                            @Override
                            public void ok() {
                                googleContentPickerResult(data);
                            }
                        });
            }
            return;
        } else if (requestCode == REQ_PICK_GOOGLE_DOCUMENT_ID) {
            googleContentPickerResult(data);
            return;
        }

        // The in-app gallery's document, image and video results become a type string for
        // SaveHelper. PICK_MEDIA returns right after pickMediaResults. The stream result also runs
        // pickMediaResults but sets no type, so it continues to the branch that starts the upload
        // job.
        switch (requestCode) {
            case PICK_DOCUMENTS:
                type = "generic";
                break;
            case PICK_IMAGE:
                type = "image";
                break;
            case PICK_VIDEO:
                type = "video";
                break;
            case PICK_MEDIA:
                pickMediaResults(data);
                return;
            case REQ_ID_STREAM_ACTIVITY:
                pickMediaResults(data);
                break;
        }

        // With a type, a SaveHelper processes the returned intent for the claim and reports
        // through the shared callback. Without one, the upload job is started directly.
        if (!TextUtils.isEmpty(type)) {
            SaveHelper saveHelper = new SaveHelper(data, claim, type);
            saveHelper.setUiNotifyCallback(mNotifyUiCallback);
            saveHelper.start();
            getSaveHelpers().add(saveHelper);
        } else {
            LvgUploadJobService.startImmediately(TAG + " onActivityResult() -> attachment as image");
        }
    }

    /**
     * A single pick arrives in getData and a multiple pick in ClipData. ClipData goes to
     * uploadContentViaGooglePhotos, which starts its own helper while contentList stays empty
     * here, so each call starts at most one SaveHelper. A null intent does nothing.
     */
    protected void googleContentPickerResult(Intent data) {
        if (data != null) {
            Uri contentPath = data.getData();
            List<Uri> contentList = new ArrayList<>();

            if (contentPath != null) {
                contentList.add(contentPath);
            } else {
                ClipData clipData = data.getClipData();
                if (clipData != null && clipData.getItemCount() > 0) {
                    uploadContentViaGooglePhotos(data);
                }
            }

            if (contentList.size() > 0) {
                SaveHelper saveHelper = SaveHelper.saveContentViaGooglePhotos(contentList, claim);
                saveHelper.setUiNotifyCallback(mNotifyUiCallback);
                saveHelper.start();
                getSaveHelpers().add(saveHelper);
            }
        }
    }

    /**
     * Collects every non-null item URI from the ClipData and skips items without one. If no URI is
     * left, no helper starts. For example, three items with one null URI give a helper for two
     * files.
     */
    private void uploadContentViaGooglePhotos(Intent clipData) {
        if (clipData == null) {
            return;
        }
        ClipData clipDataItem = clipData.getClipData();

        if (clipDataItem == null || clipDataItem.getItemCount() == 0) {
            return;
        }

        List<Uri> contentList = new ArrayList<>();

        for (int i = 0; i < clipDataItem.getItemCount(); i++) {
            Uri contentPath = clipDataItem.getItemAt(i).getUri();

            if (contentPath != null) {
                contentList.add(contentPath);
            }
        }

        if (contentList.size() > 0) {
            SaveHelper saveHelper = SaveHelper.saveContentViaGooglePhotos(contentList, claim);
            saveHelper.setUiNotifyCallback(mNotifyUiCallback);
            saveHelper.start();
            getSaveHelpers().add(saveHelper);
        }
    }

    /**
     * Sticky, so a refresh posted while this screen was not registered is still delivered on
     * registration. It is removed at once so it triggers one refresh only, and that refresh is
     * silent, without the spinner.
     */
    @org.greenrobot.eventbus.Subscribe(sticky = true, threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onEventRefreshClaimDetail(EventRefreshClaimDetail event) {
        EventBus.getDefault().removeStickyEvent(event);
        updateTicketDetails(true);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onEventUpdateUI(final EventUpdateUI event) {
        updateSyncProgress();
        switch (event.element) {
            // Any existing spinner is replaced by one showing the preparing-files message.
            case FILE_SAVE_STARTED:
                dismissSpinnerDialog();
                showSpinnerDialog(getString(R.string.preparing_files_for_uploading));
                break;
            case FILE_SAVE_STOPPED:
                // Starts processing of the offline files that were just saved, before the lists
                // are rebuilt and the spinner is hidden.
                EventPrepareOfflineFiles.postStartProcessFile();
                // When ticketDetailed is loaded, the list is rebuilt from the local copy of the
                // ticket.
                if (ticketDetailed != null) {
                    fillTicketDetail(ClaimDetails.fromLocal(ticketDetailed.getId()));
                }
                dismissSpinnerDialog();
                break;
        }
    }

    /**
     * Shows the pending upload count. For example, 3 files left gives enableProgress(3). At 0 the
     * count is reset to 0 and the progress block is hidden.
     */
    private void updateSyncProgress() {
        int count = EventUploadInfo.getTotalUploadFile();
        if (count > 0) {
            screenView.enableProgress(count);
        } else {
            screenView.enableProgress(0);
            screenView.disableProgress();
        }
    }

    /**
     * Picked files come either as a parcelable list in the files extra or from the
     * GalleryPresenter singleton when files_in_helper is set. Files with an empty or zero size are
     * dropped, media type 1 goes to images and any other type to videos. Each non-empty group gets
     * its own SaveHelper, so a mixed pick starts two.
     */
    private void pickMediaResults(Intent data) {
        if (data == null) {
            return;
        }
        // The spinner is hidden here only when no file passes the size filter. Otherwise hiding it
        // is left to the helpers' callback and the save-stopped event.
        showSpinnerDialog();
        List<GalleryFile> galleryFiles = new ArrayList<>();

        if (data.hasExtra("files")) {
            galleryFiles = data.getParcelableArrayListExtra("files");
        } else if (data.hasExtra("files_in_helper")) {
            galleryFiles = GalleryPresenter.getInstance().getSelectedGalleryFiles();
        }

        List<GalleryFile> images = new ArrayList<>();
        List<GalleryFile> videos = new ArrayList<>();

        for (final GalleryFile file : galleryFiles) {
            // An empty size string counts as 0. For example, sizes "", "0" and "2048" keep only
            // the last file.
            long fileSize = TextUtils.isEmpty(file.getFileSize()) ? 0 : Long.parseLong(file.getFileSize());
            if (fileSize != 0) {
                String type = file.getMediaType() == 1 ? "image" : "video";

                switch (type) {
                    case "image":
                        images.add(file);
                        break;
                    case "video":
                        videos.add(file);
                        break;
                }
            }
        }

        if (images.size() == 0 && videos.size() == 0) {
            dismissSpinnerDialog();
            return;
        }

        if (images.size() > 0) {
            SaveHelper helper = new SaveHelper(images, claim, "image");
            helper.setUiNotifyCallback(mNotifyUiCallback);
            helper.start();
            getSaveHelpers().add(helper);
        }

        if (videos.size() > 0) {
            SaveHelper helper = new SaveHelper(videos, claim, "video");
            helper.setUiNotifyCallback(mNotifyUiCallback);
            helper.start();
            getSaveHelpers().add(helper);
        }
    }

    /**
     * Stores the ticket in the static field first, because the fill helpers below read that field
     * rather than the parameter. After the lists are rebuilt, the local claim record for the
     * ticket id takes the ticket's status and is saved, which needs a stored claim for that id.
     */
    private void fillTicketDetail(TicketDetailed ticketDetailed) {
        SelfServiceMainActivity.ticketDetailed = ticketDetailed;
        screenView.setTitle(TextFormatterUtils.ticketName(ticketDetailed));
        fillCustomer();
        fillContact();
        fillNotesMenuItem();
        makeAdapters(ticketDetailed);
        makeListenersForPlusButtons();
        Claims activeClaim = Claims.getClaimById(SelfServiceMainActivity.ticketDetailed.getId());
        activeClaim.setStatus(SelfServiceMainActivity.ticketDetailed.getStatus());
        activeClaim.save();
    }

    /**
     * With no customer, the view gets nulls and no map listener is set. Otherwise the full address
     * is appended to a maps query URL that opens with ACTION_VIEW. NO_HISTORY keeps the map
     * activity out of the back stack once the user leaves it.
     */
    private void fillCustomer() {
        if (ticketDetailed.getCustomer() == null) {
            screenView.fillCustomer(null, null);
            return;
        }
        String customerName = ticketDetailed.getCustomer().getDisplayedName();
        String customerAddress = ticketDetailed.getCustomer().getFullAddress(false);
        String mapLink = "http://maps.google.co.in/maps?q=" + customerAddress;
        screenView.fillCustomer(customerName, customerAddress);
        screenView.setOnMapClickListener(view -> {
            Intent mapIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(mapLink)
            );
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(mapIntent);
        });
    }

    /**
     * Only the number of notes is shown here; the notes themselves open from the notes button.
     */
    private void fillNotesMenuItem() {
        int notesCount = ticketDetailed.getNotes().size();
        screenView.setNotesCount(notesCount);
    }

    private void fillContact() {
        screenView.fillContact(ticketDetailed.getPointOfContact());
    }

    /**
     * Requests the current claim's details using the session stored with the claim. A claim
     * without a session clears the session and returns to authentication. Otherwise the
     * self-service session is synced to prefs first. With incoming calls enabled, the request goes
     * through the FCM path, whose reply is id 31. Otherwise it is sent at once without a token,
     * with reply id 27. isSilent only controls the spinner.
     */
    private void updateTicketDetails(boolean isSilent) {
        if (!isSilent) {
            showSpinnerDialog();
        }
        final Claims claim = Claims.getClaimById(CommonSingleton.getInstance().getCurrentTicketId());
        if (claim.getSession() == null) {
            restmodule.models.Session.clearSession(this);
            StartAuthActivity.run(this);

            return;
        }
        updateWebRTCRestBySelfServiceSession(claim.getSession());
        if (CommonSingleton.getInstance().getLvgConf().isIncomingCallEnabled()) {
            updateTicketDetailsWithFcmToken();
        } else {
            Session session = claim.getSession().toSession();
            Log.d(TAG + " updateTicketDetails = " + claim.getTicketId());
            getNet().getSelfServiceTicketDetails(
                    new NetMetaData(27, hashCode),
                    session,
                    claim.getTicketId(),
                    null
            );
        }
    }

    /**
     * Gets a Firebase token before sending the details request, so the token travels with it.
     * Without Play Services, an alert is shown and no request is sent. A no-internet error from
     * FCM falls back to the tokenless request with id 27. Any other error is recorded and shown as
     * a registration message, and no request is made.
     */
    private void updateTicketDetailsWithFcmToken() {
        final Claims claim = Claims.getClaimById(CommonSingleton.getInstance().getCurrentTicketId());
        final Session session = claim.getSession().toSession();

        if (!FCM.isPlayServicesAvailable()) {
            ErrorHandler.getInstance().setError(new Exception(), "VoIP - Google Play Services are not installed");
            LvgDialogs.showNoGooglePlayServicesAlert(SelfServiceMainActivity.this);
            return;
        }
        FCM.getInstance().requestFirebaseToken(new FCM.FirebaseTokenListener() {
            @Override
            public void onSuccess(final String firebaseToken) {
                Log.d(TAG + " updateTicketDetailsWithFcmToken getSelfServiceTicketDetails. claim.getTicketId() = " + claim.getTicketId());
                getNet().getSelfServiceTicketDetails(
                        new NetMetaData(31, SelfServiceMainActivity.this.hashCode),
                        session,
                        claim.getTicketId(),
                        firebaseToken
                );
            }

            @Override
            public void onError(final Throwable e) {
                if (e instanceof FCM.FCMNoInternetException) {
                    Log.d(TAG + " get offline ticket getSelfServiceTicketDetails. claim.getTicketId() = " + claim.getTicketId());
                    getNet().getSelfServiceTicketDetails(
                            new NetMetaData(27, SelfServiceMainActivity.this.hashCode),
                            session,
                            claim.getTicketId(),
                            null
                    );
                } else {
                    ErrorHandler.getInstance().setError(new Exception(e), "VoIP - GCM registration error");
                    EventAlert.message(getString(R.string.voip_gcm_registration_error));
                }
            }
        });
    }

    /**
     * Chooses the main action from settings in a fixed order: voip, then live, then photo, else
     * offline capture. For example, with both live and photo enabled, the button starts live
     * streaming. If the custom EULA changed for this claim, the disclaimer opens and the spinner
     * stays. Otherwise the spinner is hidden and the closed-ticket check runs against the static
     * ticket.
     */
    private void updateUIbySettings(LvgSettings lvgSettings) {
        CommonSingleton.getInstance().setServerSetting(lvgSettings);
        AntiFraudHelper buttonClickHelper;
        String flowName;

        if (lvgSettings.checkSelfServiceLiveCollaboration("voip")) {
            buttonClickHelper = new AntiFraudHelper(this, claim.getTicketId(), this::startOutgoingCall);
            flowName = "voip";
        } else if (lvgSettings.checkSelfServiceLiveCollaboration("live")) {
            buttonClickHelper = new AntiFraudHelper(this, claim.getTicketId(), this::liveStreaming);
            flowName = "live";
        } else if (lvgSettings.checkSelfServiceLiveCollaboration("photo")) {
            buttonClickHelper = new AntiFraudHelper(this, claim.getTicketId(), () -> takePhoto(false));
            flowName = "photo";
        } else {
            buttonClickHelper = new AntiFraudHelper(this, claim.getTicketId(), () -> captureOfflinePhotoAndVideo(null));
            flowName = "disabled";
        }

        screenView.updateViewByFlow(flowName, buttonClickHelper);
        screenView.updateViewBySettings(CommonSingleton.getInstance().getLvgConf(), lvgSettings, claim);

        if (CustomEulaHelper.checkCustomEulaChanged(claim.getId())) {
            LvgDisclaimerActivity.startActivity(this, SelfServiceMainActivity.class);
        } else {
            dismissSpinnerDialog();
            checkClosedTicketsFeatureEnabled(ticketDetailed.getStatus());
        }
    }

    /**
     * The alert appears only when the status is 300, the feature is on in the config, and the
     * ticket is flagged as not serving closed tickets. A null status skips the check. The label
     * falls back to a default string. The named party is the point of contact, else the owner,
     * else a generic supervisor string. Dismissing the alert leads to the claim list when there is
     * more than one self-service claim, otherwise to authentication.
     */
    private void checkClosedTicketsFeatureEnabled(final Integer ticketStatus) {
        final boolean isClosedTicketsFeatureEnabled = CommonSingleton.getInstance().getLvgConf().isClosedTicketsFeatureEnabled();
        final boolean isDoNotServeClosedTickets = ticketDetailed.isDoNotServeClosedTickets();
        if (ticketStatus != null) {
            if (ticketStatus == 300 && isClosedTicketsFeatureEnabled && isDoNotServeClosedTickets) {
                String ticketName = CommonSingleton.getInstance().getServerSetting().getTicketLabel();
                if (TextUtils.isEmpty(ticketName)) {
                    ticketName = getString(R.string.ticket_default_name);
                }
                String organizationName = getString(R.string.your_supervisor);
                if (ticketDetailed.getPointOfContact() != null) {
                    organizationName = TextFormatterUtils.contactDisplayedName(UserProfile.castToContact(ticketDetailed.getPointOfContact()));
                } else if (ticketDetailed.getOwner() != null) {
                    organizationName = TextFormatterUtils.contactDisplayedName(UserProfile.castToContact(ticketDetailed.getOwner()));
                }
                LvgDialogs.showClosedClaimAlert(
                        this,
                        ticketName,
                        organizationName,
                        () -> {
                            if (Claims.getSelfServiceFlowClaimsCount() > 1) {
                                StartClaimsActivity.start(this, false);
                            } else {
                                StartAuthActivity.run(this);
                                finish();
                            }
                        }
                );
            }
        }
    }

    /**
     * With more than one self-service claim, back opens the claim list. With one or none, the
     * whole task is finished.
     */
    @Override
    public void onBackPressed() {
        if (Claims.getSelfServiceFlowClaimsCount() > 1) {
            StartClaimsActivity.start(this, false);
        } else {
            finishAffinity();
        }
    }

    /**
     * Opens the in-app gallery for photos and videos with no tag. The result returns as PICK_MEDIA
     * and is split by pickMediaResults.
     */
    protected void uploadMediaFilesFromGallery() {
        LvgFileGalleryActivity.starter(
                this,
                "file_media",
                null,
                true,
                PICK_MEDIA,
                claim.getId()
        );
    }

    /**
     * Starts the camera in offline mode for this claim, expecting REQ_ID_STREAM_ACTIVITY. It first
     * clears the demonstration, the camera settings and the change flag, and points the
     * disclaimer's return target at the stream activity. A null conf builds a default one
     * addressed to the ticket owner, which reads the static ticketDetailed. A given conf, as from
     * takePhoto, is used unchanged.
     */
    protected void captureOfflinePhotoAndVideo(final StreamActivityConf streamActivityConf) {
        CommonSingleton.getInstance().setDemonstration(null);
        LvgApplication.clearCameraSettings();
        WorkStatus status = WorkStatus.OFFLINE_MODE;
        Claims.setIsChange(false);
        LvgDisclaimerActivity.backToActivity = LvgStreamActivityPRO.class;
        StreamActivityConf conf;
        if (streamActivityConf == null) {
            UserProfile receiver = ticketDetailed.getOwner();
            StreamActivityConf.Builder builder = new StreamActivityConf.Builder();
            builder.setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM);
            conf = builder.setSpeedTestVisibility(View.GONE).setUserProfile(receiver).build();
            new Sdk3CameraStarter().start(this, REQ_ID_STREAM_ACTIVITY, conf, claim.getId(), status);
        } else {
            new Sdk3CameraStarter().start(this, REQ_ID_STREAM_ACTIVITY, streamActivityConf, claim.getId(), status);
        }
    }

    /**
     * Missing details or a missing contact email show the contact alert. Otherwise a mailto intent
     * addressed to the contact opens in a chooser with an empty title.
     */
    private void sendEmail() {
        if (ticketDetailed == null || !TicketDetailed.weHaveContactEmail(ticketDetailed.getPointOfContact())) {
            showContactAlert();
        } else {
            String emailAddress = ticketDetailed.getPointOfContact().getEmail();
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
            startActivity(Intent.createChooser(mailIntent, ""));
        }
    }

    /**
     * Regaining a connection requests the details again, with the spinner. Losing the connection
     * does nothing here.
     */
    @Override
    protected void networkConnectivityChanged(NetworkConnectivityChangeEvent event) {
        if (LvgCommonUtils.isHasInternetConnection(this)) {
            updateTicketDetails(false);
        }
    }

    /**
     * Checks run in order: a phone call already active, WebRTC disabled, a contact phone present,
     * and a connection present. Only when all pass does the outgoing call screen start with the
     * contact's phone, display name, type and profile.
     */
    private void startOutgoingCall() {
        if (CommonUtils.isCalling(this)) {
            toast("Phone is in use");
            return;
        }

        if (CommonSingleton.isWebRTCDisabled()) {
            LvgDialogs.showErrorAlert(this, TAG + "startOutgoingCall", "",
                    LvgApplication.toString(R.string.service_unavailable), new LvgDialogs.OnOk() {
                        @Override
                        public void ok() {

                        }
                    });
            return;
        }

        if (ticketDetailed == null || !TicketDetailed.weHaveContactPhone(ticketDetailed.getPointOfContact())) {
            showContactAlert();
        } else {
            Contact contact = UserProfile.castToContact(ticketDetailed.getPointOfContact());
            String displayName = TextFormatterUtils.contactDisplayedName(contact);

            if (CommonUtils.isHasInternetConnection()) {
                LvgOutgoingCallActivity.start(this, claim, ticketDetailed, contact.getPhone(), displayName,
                        contact.getContactType(), contact.getUserProfile());
            } else {
                LvgDialogs.showInternetProblemDialog(this, new LvgDialogs.OnOk() {
                    @Override
                    public void ok() {
                        dismissSpinnerDialog();
                    }
                });
            }
        }
    }

    /**
     * ACTION_DIAL only places the contact's number in the dialer; the user still starts the call
     * there.
     */
    private void cellularCall() {
        if (ticketDetailed == null || !TicketDetailed.weHaveContactPhone(ticketDetailed.getPointOfContact())) {
            showContactAlert();
        } else {
            String phoneNumber = ticketDetailed.getPointOfContact().getPhone();
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
            startActivity(callIntent);
        }
    }

    /**
     * Shared by the email, dial and VoIP actions when the contact details are missing. Its OK
     * hides any spinner.
     */
    private void showContactAlert() {
        LvgDialogs.showErrorAlert(this,
                "contact_error_alert",
                getString(R.string.alert),
                getString(R.string.contact_information_is_not_available),
                this::dismissSpinnerDialog);
    }

    protected void uploadDocuments() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        String[] mimeTypes = new String[]{"application/*", "text/csv", "text/plain", "text/html"};

        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQ_PICK_GOOGLE_DOCUMENT_ID);
    }

    /**
     * Opens the in-app gallery for images only, passing the tag for the picked photos. The result
     * returns as PICK_IMAGE and is saved with type image.
     */
    protected void uploadPhotos(String photoTag) {
        LvgFileGalleryActivity.starter(
                this,
                "file_image",
                photoTag,
                true,
                PICK_IMAGE,
                claim.getId()
        );
    }

    /**
     * Opens the in-app gallery for videos only with the given tag. The result returns as
     * PICK_VIDEO and is saved with type video.
     */
    protected void uploadVideos(String photoTag) {
        LvgFileGalleryActivity.starter(
                this,
                "file_video",
                photoTag,
                true,
                PICK_VIDEO,
                claim.getId()
        );
    }

    /**
     * Builds a camera conf that hides the pitch gauge, share, start stream, speed test and info
     * controls, and shows the focus hint with message time 15000. The title is # plus the ticket
     * id, for example #42, until the details are loaded. Attachment mode disables the photo button
     * background. The capture then goes through an AntiFraudHelper invoked directly with a null
     * view.
     */
    private void takePhoto(boolean isAttachment) {
        String ticketName = "#" + claim.getTicketId();
        if (ticketDetailed != null) {
            ticketName = TextFormatterUtils.ticketName(ticketDetailed);
        }
        StreamActivityConf conf = new StreamActivityConf.Builder()
                .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM)
                .setPitchGaugeVisibility(View.GONE)
                .setSharedVisibility(View.GONE)
                .setStartStreamVisibility(View.GONE)
                .setSpeedTestVisibility(View.GONE)
                .setInfoVisibility(View.GONE)
                .setTakePhotoAsAttachment(isAttachment)
                .setShowMessageTime(15000)
                .setMessage(getString(R.string.adjust_focus))
                .setTitle(ticketName)
                .setPhotoButtonBackgroundEnabled(!isAttachment)
                .build();
        new AntiFraudHelper(this, claim.getTicketId(), () -> captureOfflinePhotoAndVideo(conf)).onClick(null);
    }

    /**
     * Live streaming needs a connection. Offline, the problem dialog is shown and its OK hides the
     * spinner. The stream starts in online mode with the same result code as the offline camera,
     * so its result also goes to pickMediaResults.
     */
    private void liveStreaming() {
        if (!CommonUtils.isHasInternetConnection()) {
            LvgDialogs.showInternetProblemDialog(this, this::dismissSpinnerDialog);
            return;
        }

        LvgStreamActivityPRO.start(this, REQ_ID_STREAM_ACTIVITY, new StreamActivityConf.Builder()
                        .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM).build(),
                claim.getId(),
                WorkStatus.ONLINE_MODE
        );
    }

    @Override
    public void onViewBackPressed() {
        onBackPressed();
    }

    /**
     * Rebuilds the attachment, video and photo collections from the server lists plus the local
     * UploadFiles records, then refreshes the three adapters. Attachments are matched by remote id
     * and videos and photos by UUID. When a matching server item is already ready, the local
     * record is saved with status -6 and nothing is added.
     */
    private void makeAdapters(TicketDetailed ticketDetailed) {
        if(ticketDetailed != null) {
            List<UploadFiles> attachments = UploadFiles.getClaimAttachments(ticketDetailed.getId());
            ticketDetailed.getAttachmentsCollection().clear();
            ticketDetailed.getAttachmentsCollection().addAll(ticketDetailed.getAttachments());
            // An unmatched local record is appended as an item built from it, and any server item
            // with the same id or UUID is removed from the collection. For example, a local photo
            // a1 with server a1 not yet ready leaves only the local a1 in the list.
            for (UploadFiles attachment : attachments) {
                boolean isAdded = false;
                for (Attachment updateAttachment : ticketDetailed.getAttachmentsCollection()) {
                    if (updateAttachment.getId() != null && attachment.getRemoteId() == updateAttachment.getId() && updateAttachment.isReady()) {
                        attachment.setStatus(-6);
                        attachment.save();
                        isAdded = true;
                        break;
                    }
                }
                if (!isAdded) {
                    Attachment newAttachment = Attachment.createAttachmentFromUploadFile(attachment);
                    ticketDetailed.getAttachmentsCollection().add(newAttachment);
                    for (Attachment testAttachment : ticketDetailed.getAttachments()) {
                        if (testAttachment.getId() != null && attachment.getRemoteId() == testAttachment.getId()) {
                            ticketDetailed.getAttachmentsCollection().remove(testAttachment);
                        }
                    }
                }
            }

            List<UploadFiles> videos = UploadFiles.getClaimVideo(ticketDetailed.getId());
            ticketDetailed.getVideosCollection().clear();
            ticketDetailed.getVideosCollection().addAll(ticketDetailed.getVideos());
            for (UploadFiles video : videos) {
                boolean isAdded = false;
                for (Video updatedVideo : ticketDetailed.getVideosCollection()) {
                    if (video.getVideoUUID() != null && video.getVideoUUID().equals(updatedVideo.getUuidHash()) && updatedVideo.isReady()) {
                        video.setStatus(-6);
                        video.save();
                        isAdded = true;
                        break;
                    }
                }
                if (!isAdded) {
                    Video newVideo = Video.createVideoFromUploadFile(video);
                    ticketDetailed.getVideosCollection().add(newVideo);
                    for (Video testVideo : ticketDetailed.getVideos()) {
                        if (video.getVideoUUID() != null && video.getVideoUUID().equals(testVideo.getUuidHash())) {
                            ticketDetailed.getVideosCollection().remove(testVideo);
                        }
                    }
                }
            }
            // Runs after the attachment merge because it reads the merged attachments collection
            // to add video attachments before grouping.
            this.makeVideoAsDemonstration();

            List<UploadFiles> photos = UploadFiles.getClaimPhotos(ticketDetailed.getId());
            ticketDetailed.getPhotosCollection().clear();
            ticketDetailed.getPhotosCollection().addAll(ticketDetailed.getPhotos());

            // Replaces the photo collection with the ready server photos plus the offline
            // snapshots before the local uploads are merged in.
            prepareOnlineSnapshots(ticketDetailed);

            for (UploadFiles photo : photos) {
                boolean isAdded = false;
                for (Photo updatedPhoto : ticketDetailed.getPhotosCollection()) {
                    if (photo.getPhotoUUID() != null && photo.getPhotoUUID().equals(updatedPhoto.getUuidHash()) && updatedPhoto.isReady()) {
                        photo.setStatus(-6);
                        photo.save();
                        isAdded = true;
                        break;
                    }
                }
                if (!isAdded) {
                    Photo newPhoto = Photo.createPhotoFromUploadFile(photo);
                    ticketDetailed.getPhotosCollection().add(newPhoto);

                    for (Photo testPhoto : ticketDetailed.getPhotos()) {
                        if (photo.getPhotoUUID() != null && photo.getPhotoUUID().equals(testPhoto.getUuidHash())) {
                            ticketDetailed.getPhotosCollection().remove(testPhoto);
                        }
                    }
                }
            }
            // Image attachments are added after the upload merge, so they are never matched
            // against the local photo records. Photos and documents are then set on the view.
            this.getPhotoAttachments();
            initPhotos();
            initAttachments();
            // A local ticket that is still open and now has any photo or video moves to in
            // progress, both in the saved claim and in the in-memory ticket.
            if (ticketDetailed.isLocal() && ticketDetailed.getStatus() == Ticket.TicketStatus.TICKET_STATUS_OPEN.getStatus()) {
                if (ticketDetailed.getPhotosCollection().size() > 0 || ticketDetailed.getVideosCollection().size() > 0) {
                    claim.setStatus(Ticket.TicketStatus.TICKET_STATUS_PROGRESS.getStatus());
                    claim.setStatusText(Ticket.TicketStatus.TICKET_STATUS_PROGRESS.getStatusText());
                    claim.save();
                    ticketDetailed.setStatus(Ticket.TicketStatus.TICKET_STATUS_PROGRESS.getStatus());
                    ticketDetailed.setStatusText(Ticket.TicketStatus.TICKET_STATUS_PROGRESS.getStatusText());
                }
            }
        }
        // Runs even when the ticket is null, so the view resets its adapters to the start position
        // on every call.
        screenView.setAdaptersToStartPosition();
    }

    /**
     * Keeps only the ready server photos, then deletes each stored snapshot, record and file,
     * whose UUID matches one of them. The store is queried a second time because the first list
     * still holds the deleted entries. Each remaining snapshot is added as a photo.
     */
    private void prepareOnlineSnapshots(TicketDetailed ticketDetailed) {
        List<Photo> photos = ticketDetailed.getPhotos();
        List<Photo> localPhotoModels = new ArrayList<>();
        for (Photo photo : photos) {
            if (photo.isReady()) {
                localPhotoModels.add(photo);
            }
        }
        ticketDetailed.getPhotosCollection().clear();
        ticketDetailed.getPhotosCollection().addAll(localPhotoModels);

        List<PhotoFiles> photoFiles = PhotoFiles.getFilesByTicketId(ticketDetailed.getId());
        if (photoFiles != null) {
            for (Photo photo : ticketDetailed.getPhotosCollection()) {
                for (PhotoFiles offlineSnapshot : photoFiles) {
                    if (photo.getUuidHash().equals(offlineSnapshot.getPhotoUUID())) {
                        offlineSnapshot.deleteRecAndFile();
                    }
                }
            }
        }

        photoFiles = PhotoFiles.getFilesByTicketId(ticketDetailed.getId());
        if (photoFiles != null) {
            for (PhotoFiles offlineSnapshot : photoFiles) {
                Photo photo = Photo.createPhotoFromOnlineShapshot(offlineSnapshot);
                ticketDetailed.getPhotosCollection().add(photo);
            }
        }
    }

    /**
     * Groups runs of consecutive videos that Video.isTheSameDemonstrationId treats as one
     * demonstration. For example, ids A, A, B give the groups [v0, v1] and [v2], and a single
     * video gives one group. An empty collection gives no groups and an empty adapter.
     */
    private void makeVideoAsDemonstration() {
        getVideoAttachments();
        videoDemonstrationList = new ArrayList<>();
        VideoDemonstration videoDemonstration = new VideoDemonstration();
        List<Video> videoList = new ArrayList<>();

        int demonstrationId;
        int finishedDemonstrationId = -1;
        boolean isTheSameDemonstration;

        List<Video> demonstrationsWithoutNull = ticketDetailed.getVideosCollection();
        int length = demonstrationsWithoutNull.size();

        for (int i = 0; i < length; i++) {
            Video currentDemonstration = demonstrationsWithoutNull.get(i);
            demonstrationId = currentDemonstration.getNonNullDemonstrationId();

            isTheSameDemonstration = !Video.isTheSameDemonstrationId(demonstrationId, finishedDemonstrationId);
            boolean isFirst = i == 0;
            boolean isLast = i == (length - 1);

            if (isTheSameDemonstration) {
                finishedDemonstrationId = demonstrationId;
                videoDemonstration.setDemonstrationId(demonstrationId);

                if (!isFirst) {
                    videoDemonstration.setList(videoList);
                    videoDemonstrationList.add(videoDemonstration);
                    videoDemonstration = new VideoDemonstration();
                    videoList = new ArrayList<>();
                }
                videoList.add(currentDemonstration);

            } else {
                if (!isFirst) {
                    videoList.add(currentDemonstration);
                }
                videoDemonstration.setList(videoList);
            }

            if (isLast) {
                videoDemonstration.setDemonstrationId(finishedDemonstrationId);
                videoDemonstration.setList(videoList);
                videoDemonstrationList.add(videoDemonstration);
            }
        }

        VideosAdapter videoAdapter = new VideosAdapter();

        // Groups are sorted with sortByContentCreatedAt and then reversed. The review block is
        // enabled only when there are groups and the ticket has the gallery enabled.
        if (!videoDemonstrationList.isEmpty()) {
            List<VideoDemonstration> sortedDemonstrations = VideoDemonstration.sortByContentCreatedAt(videoDemonstrationList);
            Collections.reverse(sortedDemonstrations);
            videoAdapter.replace(sortedDemonstrations);
            if (ticketDetailed.isGalleryEnabled()) {
                screenView.setReviewBlockAsEnabled(true);
            }
        }
        screenView.setVideoAdapter(videoAdapter, videoClickListener);
    }

    /**
     * Adds a Video for each attachment whose content type is exactly video. makeAdapters cleared
     * the videos collection beforehand, so repeated rebuilds do not duplicate them.
     */
    private void getVideoAttachments() {
        if (ticketDetailed.getAttachmentsCollection() == null || ticketDetailed.getAttachmentsCollection().isEmpty()) {
            return;
        }
        for (Attachment attachment : ticketDetailed.getAttachmentsCollection()) {
            if ("video".equals(attachment.getContent().getContentType())) {
                Video currentAttachment = Video.createVideoFromAttachment(attachment);
                ticketDetailed.getVideosCollection().add(currentAttachment);
            }
        }
    }

    /**
     * Adds a Photo for each attachment whose content type is exactly image. The photo collection
     * was rebuilt just before, so repeated calls do not duplicate these entries.
     */
    private void getPhotoAttachments() {
        if (ticketDetailed.getAttachmentsCollection() == null || ticketDetailed.getAttachmentsCollection().isEmpty()) {
            return;
        }
        for (Attachment attachment : ticketDetailed.getAttachmentsCollection()) {
            if ("image".equals(attachment.getContent().getContentType())) {
                Photo currentAttachment = Photo.createPhotoFromAttachment(attachment);
                ticketDetailed.getPhotosCollection().add(currentAttachment);
            }
        }
    }

    /**
     * A new adapter is set on the view every time. A null or empty collection leaves it empty,
     * which still removes items shown before.
     */
    private void initPhotos() {
        PhotosAdapter photosAdapter = new PhotosAdapter();

        if (!(ticketDetailed.getPhotosCollection() == null || ticketDetailed.getPhotosCollection().isEmpty())) {
            List<Photo> sortedSlides = Photo.sortByContentCreatedAt(ticketDetailed.getPhotosCollection());
            Collections.reverse(sortedSlides);
            photosAdapter.replace(sortedSlides);
            if (ticketDetailed.isGalleryEnabled()) {
                screenView.setReviewBlockAsEnabled(true);
            }
        }
        screenView.setPhotoAdapter(photosAdapter, photoClickListener);
    }

    /**
     * Documents are the attachments whose content type is neither video nor image. The document
     * collection is cleared first so repeated calls do not duplicate them. A null result from the
     * sort becomes an empty list before it is reversed.
     */
    private void initAttachments() {
        AttachmentsAdapter attachmentsAdapter = new AttachmentsAdapter();
        ticketDetailed.getDocumentAttachmentsCollection().clear();
        if (!(ticketDetailed.getAttachmentsCollection() == null || ticketDetailed.getAttachmentsCollection().isEmpty())) {
            for (Attachment attachment : ticketDetailed.getAttachmentsCollection()) {
                if (!("video".equals(attachment.getContent().getContentType()) || "image".equals(attachment.getContent().getContentType()))) {
                    ticketDetailed.getDocumentAttachmentsCollection().add(attachment);
                }
            }
            if (ticketDetailed.isGalleryEnabled()) {
                screenView.setReviewBlockAsEnabled(true);
            }
        }
        List<Attachment> sortedAttachment = Attachment.sortByContentCreatedAt(ticketDetailed.getDocumentAttachmentsCollection());
        if (sortedAttachment == null) {
            sortedAttachment = new ArrayList<>();
        }
        Collections.reverse(sortedAttachment);
        attachmentsAdapter.replace(sortedAttachment);
        screenView.setAttachmentAdapter(attachmentsAdapter, attachmentClickListener);
    }

    /**
     * Returns false at the first video that is not local, so an empty list returns true. It
     * iterates over a copy of the given list.
     */
    private boolean hasLocalVideo(List<Video> videoList) {
        List<Video> videos = new ArrayList<>(videoList);

        for (Video video : videos) {
            if (!video.isLocal()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The plus buttons of the three sections go through AntiFraudHelper with the claim's ticket
     * id. The backup button opens its activity directly.
     */
    private void makeListenersForPlusButtons() {
        screenView.setPlusButtonPicturesListener(new AntiFraudHelper(this, claim.getTicketId(), this::showChoosePhotoDialog));
        screenView.setPlusButtonVideoListener(new AntiFraudHelper(this, claim.getTicketId(), this::showChooseVideoDialog));
        screenView.setPlusButtonAttachment(new AntiFraudHelper(this, claim.getTicketId(), this::showChooseAttachmentAndPhotoDialog));
        screenView.setBackUpClickListener(view -> LvgBackupActivity.start(this, true));
    }

    /**
     * Options map to dialog indexes: 0 is the camera, 1 the in-app gallery with the tag, and 2 the
     * Photos app, listed only when isGooglePhotosInstalled. The tag is computed when the dialog
     * opens, not when an option is picked.
     */
    protected void showChoosePhotoDialog() {
        List<String> strings = new ArrayList<>();
        strings.add(getResources().getString(R.string.dialog_take_photo));
        strings.add(getResources().getString(R.string.dialog_choose_photo_from_gallery));

        if (isGooglePhotosInstalled) {
            strings.add(getResources().getString(R.string.dialog_choose_photo_from_google_photo));
        }

        // Получение тэга для фотографии
        String photoTag = ClaimStatus.getPictureTagByClaimDetail(ticketDetailed);

        LvgDialogs.showChooseMediaSourceDialog(this, "", strings, (dialog, which) -> {
            switch (which) {
                case 0:
                    captureOfflinePhotoAndVideo(null);
                    break;

                case 1:
                    uploadPhotos(photoTag);
                    break;

                case 2:
                    selectContentFromGooglePhotos(PICK_PHOTO_GOOGLE_PHOTOS);
                    break;
            }
        });
    }

    /**
     * Same layout as the photo dialog. Index 0 opens the same camera flow, 1 the video gallery
     * with the tag, and 2 the Photos-app picker for videos.
     */
    protected void showChooseVideoDialog() {
        List<String> strings = new ArrayList<>();
        strings.add(getResources().getString(R.string.dialog_take_video));
        strings.add(getResources().getString(R.string.dialog_choose_video_from_gallery));

        if (isGooglePhotosInstalled) {
            strings.add(getResources().getString(R.string.dialog_choose_video_from_google_photo));
        }

        // Получение тэга для видео
        String videoTag = ClaimStatus.getPictureTagByClaimDetail(ticketDetailed);

        LvgDialogs.showChooseMediaSourceDialog(this, "", strings, (dialog, which) -> {
            switch (which) {
                case 0:
                    captureOfflinePhotoAndVideo(null);
                    break;

                case 1:
                    uploadVideos(videoTag);
                    break;

                case 2:
                    selectContentFromGooglePhotos(PICK_VIDEO_GOOGLE_PHOTOS);
                    break;
            }
        });
    }

    /**
     * Index 0 opens the document picker and index 1 the camera in attachment mode.
     */
    protected void showChooseAttachmentAndPhotoDialog() {
        List<String> strings = new ArrayList<>();
        strings.add(getResources().getString(R.string.dialog_upload_document));
        strings.add(getResources().getString(R.string.dialog_take_photo));
        LvgDialogs.showChooseMediaSourceDialog(this, "", strings, (dialog, which) -> {
            if (which == 0) {
                uploadDocuments();
            }
            if (which == 1) {
                takePhoto(true);
            }
        });
    }

    /**
     * Routes the untitled variant through the titled one, so both use the splash overlay when it
     * exists.
     */
    @Override
    protected void showSpinnerDialog() {
        showSpinnerDialog(null);
    }


    /**
     * While the splash layout exists it replaces the base spinner. It is made visible and its text
     * is set, with an empty string for a null or empty title.
     */
    @Override
    protected void showSpinnerDialog(String title) {
        if (rlSplash == null) {
            super.showSpinnerDialog(title);
        } else {
            rlSplash.setVisibility(View.VISIBLE);
            if (splashTextView != null) {
                splashTextView.setText(TextUtils.isEmpty(title) ? "" : title);
                splashTextView.setTextColor(getResources().getColor(R.color.primary_text));
            }
        }
    }

    /**
     * Always calls the base dismissal as well, so whichever spinner is showing is hidden.
     */
    @Override
    protected void dismissSpinnerDialog() {
        super.dismissSpinnerDialog();
        if (rlSplash != null) {
            rlSplash.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the resource
     * id is not found.
     */
    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Does nothing when the Photos app is not installed, and shows the internet dialog when
     * offline. Otherwise it builds the intent for the action, with unknown actions treated as
     * photo picks. It then starts the first resolved activity that belongs to the Photos package,
     * using the matching request code. If none belongs to that package, nothing starts.
     */
    protected void selectContentFromGooglePhotos(int googlePhotoAction) {
        if (!isGooglePhotosInstalled) {
            return;
        }

        if (!CommonUtils.isHasInternetConnection()) {
            LvgDialogs.showInternetProblemDialog(this, null);
            return;
        }

        Intent intent = null;
        int requestCode = 0;

        switch (googlePhotoAction) {
            case PICK_PHOTO_GOOGLE_PHOTOS:
                intent = getPhotoGooglePhotosIntent();
                requestCode = PICK_PHOTO_GOOGLE_PHOTOS;
                break;

            case PICK_VIDEO_GOOGLE_PHOTOS:
                intent = getVideoGooglePhotosIntent();
                requestCode = PICK_VIDEO_GOOGLE_PHOTOS;
                break;

            case PICK_MULTIMEDIA_GOOGLE_PHOTOS:
                intent = getPhotoAndVideoGooglePhotosIntent();
                requestCode = PICK_MULTIMEDIA_GOOGLE_PHOTOS;
                break;

            default:
                intent = getPhotoGooglePhotosIntent();
                requestCode = PICK_PHOTO_GOOGLE_PHOTOS;
                break;
        }

        final PackageManager packageManager = getPackageManager();
        // Raw list, so each entry is cast to ResolveInfo before its package name is read.
        final List list = packageManager.queryIntentActivities(intent, 0);

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == null) {
                continue;
            }

            String packageName = ((ResolveInfo) list.get(i)).activityInfo.packageName;

            if ("com.google.android.apps.photos".equals(packageName)) {
                intent.setComponent(new ComponentName(packageName, ((ResolveInfo) list.get(i)).activityInfo.name));
                startActivityForResult(intent, requestCode);

                return;
            }
        }
    }

    private Intent getPhotoGooglePhotosIntent() {
        // Фото - Gallery, Google Photos
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        return intent;
    }

    private Intent getVideoGooglePhotosIntent() {
        // Видео - Gallery, Google Photos
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");

        return intent;
    }

    private Intent getPhotoAndVideoGooglePhotosIntent() {
        // Фото, Видео - Gallery, Google Photos
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        return intent;
    }

    /**
     * Created on first use. Helpers are only appended to it and cleared in onDestroy.
     */
    public List<SaveHelper> getSaveHelpers() {
        if (mSaveHelpers == null) {
            mSaveHelpers = new ArrayList<>();
        }

        return mSaveHelpers;
    }

    /**
     * Called before each details request in updateTicketDetails, so SessionPrefs holds the
     * self-service credentials of the claim being loaded.
     */
    private void updateWebRTCRestBySelfServiceSession(LocalSession localSession) {
        final Session sessionFromDrop = localSession.toSession();
        Session currentSession = SessionPrefs.getSession();

        // The session is saved when none is stored yet, or when the key or the token differs.
        if (currentSession == null
                || !sessionFromDrop.getSelfServiceAuthKey().equals(currentSession.getSelfServiceAuthKey())
                || !sessionFromDrop.getSelfServiceAuthToken().equals(currentSession.getSelfServiceAuthToken())) {
            SessionPrefs.saveSession(sessionFromDrop);
        }
    }

    /**
     * After a 500 error message the user leaves this screen. With more than one self-service claim
     * they go to the claim list. Otherwise authentication starts without flags and this activity
     * finishes. Other codes keep the screen open.
     */
    @Override
    public void processErrorAfterMessage(EventAlert event) {
        if (event.errorCode == 500) {
            if(Claims.getSelfServiceFlowClaimsCount() > 1) {
                StartClaimsActivity.start(this, false);
            }
            else {
                StartAuthActivity.runWithoutFlags(this);
                finish();
            }
        }
    }

    /**
     * True only for the three public Photos-app request codes, which onActivityResult handles with
     * its connectivity check.
     */
    private boolean isGooglePhotosContent(int requestCode) {
        switch (requestCode) {
            case PICK_MULTIMEDIA_GOOGLE_PHOTOS:
            case PICK_PHOTO_GOOGLE_PHOTOS:
            case PICK_VIDEO_GOOGLE_PHOTOS:
                return true;
        }

        return false;
    }
}
