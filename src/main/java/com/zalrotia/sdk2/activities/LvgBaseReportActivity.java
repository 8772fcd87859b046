/*
 * Drives a multi-step report wizard for one claim, swapping step fragments in a single container
 * while a shared ReportPresenter instance holds the current step key, claim id, photo lists,
 * settings and result. onCreate binds views and listeners, reads the claim id and offline flag
 * from the intent, re-shows any remembered step and then checks permissions; onPermissionGranted
 * requests report settings under request id 28, and their arrival builds the first step. The left
 * and right bar buttons move backward and forward through the type, photo selection, optional
 * drag-and-drop sorting and title steps. From the title step the flow ends either in the offline
 * report step or in a server post followed by the share step, and EventBus events from fragments
 * call updateUI to relabel the bars.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.EventReportUpdate;
import com.zalrotia.sdk2.activities.event.ReportAdapterTouchEvent;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;
import com.zalrotia.sdk2.fragments.ReportDragDropScreen;
import com.zalrotia.sdk2.fragments.ReportOfflineScreen;
import com.zalrotia.sdk2.fragments.ReportSelectPhotoScreen;
import com.zalrotia.sdk2.fragments.ReportShareScreen;
import com.zalrotia.sdk2.fragments.ReportTitleScreen;
import com.zalrotia.sdk2.fragments.ReportTypeScreen;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.KeyboardUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.NetMetaData;
import restmodule.models.ticket.report.ReportModel;

public abstract class LvgBaseReportActivity extends LvgToolbarActivity {

    /**
     * Request code checked in onActivityResult, where the photo list is reloaded only if the
     * result is RESULT_OK.
     */
    public static final int ADD_CONTENT_REQUEST_ID = 1754;
    /**
     * Intent extra read in init; when it is absent the claim id is set to -1.
     */
    public static final String CLAIM_ID_BUNDLE = "CLAIM_ID_BUNDLE";
    /**
     * Intent extra read in init; when it is absent the report is treated as online.
     */
    public static final String FLAG_IS_OFFLINE_REPORT = "FLAG_IS_OFFLINE_REPORT";
    /**
     * The screen keys serve as presenter.currentScreen values, as fragment tags in showFragment
     * and as the cases of every navigation and updateUI switch.
     */
    private static final String TYPE_SCREEN = "TYPE_SCREEN";
    private static final String TITLE_SCREEN = "TITLE_SCREEN";
    private static final String SELECT_PHOTO_SCREEN = "SELECT_PHOTO_SCREEN";
    private static final String DRAG_DROP_SCREEN = "DRAG_DROP_SCREEN";
    private static final String REPORT_OFFLINE_SCREEN = "REPORT_OFFLINE_SCREEN";
    private static final String SHARE_SCREEN = "SHARE_SCREEN";

    /**
     * Shared presenter holding the wizard state; because the current step lives there rather than
     * in this activity, a recreated activity can re-show the same step.
     */
    private ReportPresenter presenter = ReportPresenter.getInstance();

    /**
     * Each step fragment stays null until showFragment first needs it and is then reused, except
     * the offline and share fragments, which makeLocalReport and afterPostReport replace with new
     * instances.
     */
    @Nullable
    private ReportTypeScreen typeScreen;
    @Nullable
    private ReportTitleScreen titleScreen;
    @Nullable
    private ReportSelectPhotoScreen selectPhotoScreen;
    @Nullable
    private ReportDragDropScreen dragDropScreen;
    @Nullable
    private ReportOfflineScreen reportOfflineScreen;
    @Nullable
    private ReportShareScreen shareScreen;

    /**
     * Tells makeFirstScreen whether onCreate received saved state, so a restored activity does not
     * add a second type fragment.
     */
    private boolean restoredState;

    private TextView tvPicturesSelected;
    private TextView tvReportTitle;
    private TextView tvReportTitleButton;

    private LinearLayout leftButtons;
    private LinearLayout rightButtons;

    private TextView tvReportLeftButton;
    private ImageView ivReportLeftButton;
    private TextView tvReportRightButton;
    private ImageView ivReportRightButton;

    @Override
    protected int obtainResLayoutId() {
        return R.layout.report_activity;
    }

    @Override
    protected void onDestroy() {
        // Counterpart of setActivity(this) in onCreate, so the shared presenter is not left
        // pointing at this destroyed activity.
        presenter.setActivity(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        dismissSpinnerDialog();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded before init and the permission check so that makeFirstScreen, reached later
        // through the settings response, can see it.
        restoredState = savedInstanceState != null;
        // The presenter gets this activity before init fills in the claim data and prepares the
        // photo list.
        presenter.setActivity(this);
        initViews();
        initListeners();
        init();

        // Re-shows the step remembered in the presenter, for example after a configuration change.
        if (presenter.currentScreen != null) showFragment(presenter.currentScreen);
        if (presenter.pdfSystemNameId == 0) {
            // Set once while still 0; the cast keeps only the low 32 bits of the millisecond
            // clock, so the value may be negative, and it stays unchanged across recreation.
            presenter.pdfSystemNameId = (int) System.currentTimeMillis();
        }
        checkPermissions(LvgBaseReportActivity.this);
    }

    @Override
    protected void init() {
        super.init();
        // Without an intent there is no claim id, so the activity closes instead of starting the
        // wizard.
        if (getIntent() == null) {
            finish();
            return;
        }

        presenter.setClaimId(getIntent().getIntExtra(CLAIM_ID_BUNDLE, -1));
        presenter.isOfflineReport = getIntent().getBooleanExtra(FLAG_IS_OFFLINE_REPORT, false);
        // Runs after the claim id and offline flag are stored on the presenter.
        presenter.preparePhotoList();

    }

    protected void initViews() {
        super.initViews();
        tvPicturesSelected = findViewById(R.id.tvPicturesSelected);
        tvReportTitle = findViewById(R.id.tvReportTitle);
        tvReportTitleButton = findViewById(R.id.tvReportTitleButton);
        leftButtons = findViewById(R.id.leftButtons);
        rightButtons = findViewById(R.id.rightButtons);
        tvReportLeftButton = findViewById(R.id.tvReportLeftButton);
        tvReportRightButton = findViewById(R.id.tvReportRightButton);
        ivReportLeftButton = findViewById(R.id.ivReportLeftButton);
        ivReportRightButton = findViewById(R.id.ivReportRightButton);
        // setTitle is overridden to write into tvReportTitle, so this must come after the view
        // lookups.
        setTitle("");
        leftButtons.setVisibility(View.VISIBLE);
        rightButtons.setVisibility(View.VISIBLE);
    }


    @Override
    public void onBackPressed() {
        // Routes system back through the left-button rules, so on the type step it asks before
        // closing instead of leaving at once.
        leftButtons.performClick();
    }

    public void onServerError(boolean isFail) {
        if (isFail) {
            dismissSpinnerDialog();
            finish();
        } else {
            showFragment(TITLE_SCREEN);
            updateUI();
            dismissSpinnerDialog();
        }
    }

    protected void initListeners() {
        super.initListeners();
        // Backward navigation: title goes to photo selection when sorting is disabled and to
        // drag-and-drop otherwise, drag-and-drop and offline report return one step, photo
        // selection returns to type, and type asks to close.
        leftButtons.setOnClickListener((v) -> {
            KeyboardUtils.hideKeyboardIfShown(this);
            if (presenter == null) {
                presenter = ReportPresenter.getInstance();
            }
            // A missing step is treated as the type step, so back on an uninitialised wizard shows
            // the close confirmation.
            if (presenter.currentScreen == null) {
                presenter.currentScreen = TYPE_SCREEN;
            }
            switch (presenter.currentScreen) {
                case TYPE_SCREEN:
                    alertCloseDialog();
                    break;
                case TITLE_SCREEN:
                    if (presenter.reportSettings.isSortingDisabled()) {
                        showFragment(SELECT_PHOTO_SCREEN);
                    } else {
                        showFragment(DRAG_DROP_SCREEN);
                    }
                    break;
                case SELECT_PHOTO_SCREEN:
                    showFragment(TYPE_SCREEN);
                    break;
                case DRAG_DROP_SCREEN:
                    showFragment(SELECT_PHOTO_SCREEN);
                    break;
                case REPORT_OFFLINE_SCREEN:
                    showFragment(TITLE_SCREEN);
                    break;
                case SHARE_SCREEN:
                    // On the share step the share fragment handles closing itself.
                    shareScreen.menuClose();
                    break;
            }
        });

        // Forward navigation; each step validates its own data and shows an alert while staying
        // put when the check fails.
        rightButtons.setOnClickListener((v) -> {
            KeyboardUtils.hideKeyboardIfShown(this);

            // If no step or type fragment exists yet, this builds the first screen and drops the
            // click.
            if (!checkIfPresenterIsAlive()) return;

            switch (presenter.currentScreen) {
                case TYPE_SCREEN:
                    // Null answers mean no report type has been chosen yet.
                    if (typeScreen.getAnswers() == null) {
                        LvgDialogs.showErrorAlert(LvgBaseReportActivity.this, "select_type", " ", getString(R.string.need_select_type_report), null);
                        return;
                    }
                    if (typeScreen.isRequiredFieldError()) return;

                    // An offline report also needs at least one claim photo before leaving the
                    // type step; a null or empty list both block it.
                    if (isOfflineReport() && (presenter.claimsPhotoList == null || presenter.claimsPhotoList.size() == 0)) {
                        LvgDialogs.showErrorAlert(LvgBaseReportActivity.this, "empty_photos", " ", getString(R.string.empty_photo_in_report), null);
                        return;
                    }
                    showFragment(SELECT_PHOTO_SCREEN);
                    break;
                case TITLE_SCREEN:
                    // Create: an offline report is generated locally, while an online one is
                    // posted with the type chosen on the first step.
                    if (isOfflineReport()) {
                        makeLocalReport();
                    } else {
                        postReportToServer(presenter.getSelectedTypeId());
                    }
                    break;
                case SELECT_PHOTO_SCREEN:
                    // At least one photo must be selected; updateSortedPhotos then refreshes the
                    // sorted list that the drag-and-drop and title steps display.
                    if (presenter.getSelectedPhotoCount() == 0) {
                        LvgDialogs.showErrorAlert(LvgBaseReportActivity.this, "empty_photos", " ", getString(R.string.empty_photo_in_report), null);
                        return;
                    }
                    presenter.updateSortedPhotos();
                    if (presenter.reportSettings.isSortingDisabled()) {
                        showFragment(TITLE_SCREEN);
                    } else {
                        showFragment(DRAG_DROP_SCREEN);
                    }
                    break;
                case DRAG_DROP_SCREEN:
                    if (presenter.sortedPhotos == null || presenter.sortedPhotos.size() == 0) {
                        LvgDialogs.showErrorAlert(LvgBaseReportActivity.this, "empty_photos", " ", getString(R.string.empty_photo_in_report), null);
                        return;
                    }
                    showFragment(TITLE_SCREEN);
                    break;
                case REPORT_OFFLINE_SCREEN:
                    // On the offline report step the right button asks the fragment to draw the
                    // PDF.
                    reportOfflineScreen.drawPdf();
                    break;
            }
        });

        // The title button is visible only on the type step of an offline report (see
        // setTitleAsButton in updateUI); it shows the spinner and starts the offline camera.
        tvReportTitleButton.setOnClickListener((v) -> {
            showSpinner(true);
            presenter.startOfflineCamera();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK != resultCode) return;
        switch (requestCode) {
            case ADD_CONTENT_REQUEST_ID:
                // If content was added while back on the type step after the photo step had
                // already been built, that fragment and the presenter's selection are dropped so
                // the photo step is rebuilt from the refreshed list.
                if (TYPE_SCREEN.equals(presenter.currentScreen)) {
                    if (selectPhotoScreen != null) {
                        selectPhotoScreen = null;
                        presenter.clearSelectScreen();
                    }
                }
                // Reloads the photo list first, then updates the presenter's photo data.
                presenter.preparePhotoList();
                presenter.updatePhotoData();
                break;
        }
    }

    private boolean isOfflineReport() {
        // False when no presenter is held, so callers do not need their own null check.
        return presenter != null && presenter.isOfflineReport;
    }

    private void makeLocalReport() {
        // A new offline fragment replaces any earlier one; the spinner is shown after the step
        // switch and relabel.
        reportOfflineScreen = new ReportOfflineScreen();
        showFragment(REPORT_OFFLINE_SCREEN);
        updateUI();
        showSpinnerDialog(getString(R.string.your_report_is_being_generation));
    }

    /**
     * event from fragments
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventReportUpdate(EventReportUpdate event) {
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReportAdapterTouchEvent(ReportAdapterTouchEvent event) {
        // Touches in report adapters hide the soft keyboard.
        KeyboardUtils.hideKeyboardIfShown(LvgBaseReportActivity.this);
    }

    private void alertCloseDialog() {
        // Closing discards the report; yes finishes the activity and no leaves the wizard as it
        // is.
        LvgDialogs.showErrorAlert(getActivity(), "want_to_close", " ", getString(R.string.data_will_be_not_saved), R.string.yes, R.string.no, new LvgDialogs.OnOkAndCancel() {
            @Override
            public void ok() {
                finish();
            }

            @Override
            public void cancel() {

            }
        });
    }

    /**
     * Shared acknowledge action for internet alerts: it only dismisses the spinner and keeps the
     * activity open.
     */
    private final LvgDialogs.OnOk defaultOk = this::dismissSpinnerDialog;

    @Override
    protected void onPermissionGranted(AppCompatActivity activity) {
        super.onPermissionGranted(activity);

        // Online reports need a connection before settings are fetched; offline reports skip this
        // check.
        if (noInternet() && !isOfflineReport()) {
            LvgDialogs.showErrorAlert(LvgBaseReportActivity.this, "internet_alert", getString(R.string.internet_connection_required), getString(R.string.report_internet_alert), defaultOk);
            return;
        }

        // The request id 28 tags this settings request and is matched in onNewStickyNetEvent.
        getNet().getReportSettings(new NetMetaData(28, hashCode), presenter.getClaimId());
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent e) {
        // Only the settings response (request id 28) is handled; its payload is taken as
        // ReportModel.Settings.
        switch (e.getMetaData().getRequestId()) {
            case 28:
                afterGetSettings((ReportModel.Settings) e.getPayload());
                break;
        }
    }

    protected void afterGetSettings(ReportModel.Settings settings) {
        // Stored before the first screen is built, because navigation reads
        // reportSettings.isSortingDisabled().
        presenter.reportSettings = settings;

        makeFirstScreen();
    }

    public void afterPostReport(ReportModel.ReportResult reportResult) {
        presenter.reportResult = reportResult;
        dismissSpinnerDialog();
        shareScreen = new ReportShareScreen();

        showFragment(SHARE_SCREEN);
    }

    protected void makeFirstScreen() {
        // After recreation the remembered step is already shown, so the current step is kept.
        if (restoredState && presenter.currentScreen != null) {
            // On a restored activity only the field is refilled, so checkIfPresenterIsAlive no
            // longer fails on a null type fragment; no fragment is added.
            if (typeScreen == null) typeScreen = new ReportTypeScreen();
            dismissSpinnerDialog();
            return;
        }
        // On a fresh start the type fragment is added under its tag and becomes the current step.
        typeScreen = new ReportTypeScreen();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.rootFragment, typeScreen, TYPE_SCREEN)
                .commit();
        presenter.currentScreen = TYPE_SCREEN;
        dismissSpinnerDialog();
    }

    /**
     * Every call first restores the default layout (both bars and the count visible, plain title)
     * and then applies the labels of the current step; it exits early when checkIfPresenterIsAlive
     * has to build the first screen.
     */
    public void updateUI() {
        if (!checkIfPresenterIsAlive()) return;

        leftButtons.setVisibility(View.VISIBLE);
        rightButtons.setVisibility(View.VISIBLE);
        tvPicturesSelected.setVisibility(View.VISIBLE);
        setTitleAsButton(false);

        switch (presenter.currentScreen) {
            case TYPE_SCREEN:
                tvReportLeftButton.setText(getString(R.string.CLOSE));
                ivReportLeftButton.setImageResource(R.drawable.ic_close);
                tvReportRightButton.setText(getString(R.string.NEXT));
                ivReportRightButton.setImageResource(R.drawable.ic_arrow_next);
                // Before the photo step exists the count is the whole claim list, so a claim with
                // 12 photos shows 12; once the step exists it shows the selected count, for
                // example 3.
                tvPicturesSelected.setText(getString(R.string.pictures_selected, selectPhotoScreen == null ? presenter.claimsPhotoList.size() : presenter.getSelectedPhotoCount()));
                setTitle(getString(isOfflineReport() ? R.string.add_photo_or_video : R.string.select_type_of_the_report));
                setTitleAsButton(isOfflineReport());
                break;
            case TITLE_SCREEN:
                setTitle(getString(R.string.add_description));
                tvPicturesSelected.setText(getString(R.string.pictures_selected, presenter.sortedPhotos.size()));
                tvReportLeftButton.setText(getString(R.string.BACK));
                ivReportLeftButton.setImageResource(R.drawable.ic_arrow_back);
                tvReportRightButton.setText(getString(R.string.CREATE));
                ivReportRightButton.setImageResource(R.drawable.ic_report);
                break;
            // The offline report step keeps the default layout and the labels of the previous
            // step.
            case REPORT_OFFLINE_SCREEN:
                break;
            case SELECT_PHOTO_SCREEN:
                setTitle(getString(R.string.select_images));
                tvPicturesSelected.setText(getString(R.string.pictures_selected, presenter.getSelectedPhotoCount()));
                tvReportLeftButton.setText(getString(R.string.BACK));
                ivReportLeftButton.setImageResource(R.drawable.ic_arrow_back);
                tvReportRightButton.setText(getString(R.string.NEXT));
                ivReportRightButton.setImageResource(R.drawable.ic_arrow_next);
                break;
            case DRAG_DROP_SCREEN:
                setTitle(getString(R.string.drag_n_drop));
                // Falls back to the selected count while the sorted list is still null.
                tvPicturesSelected.setText(getString(R.string.pictures_selected, presenter.sortedPhotos == null ? presenter.getSelectedPhotoCount() : presenter.sortedPhotos.size()));
                tvReportLeftButton.setText(getString(R.string.BACK));
                ivReportLeftButton.setImageResource(R.drawable.ic_arrow_back);
                tvReportRightButton.setText(getString(R.string.NEXT));
                ivReportRightButton.setImageResource(R.drawable.ic_arrow_next);
                break;
            // The share step hides both bars and the picture count.
            case SHARE_SCREEN:
                leftButtons.setVisibility(View.GONE);
                rightButtons.setVisibility(View.GONE);
                tvPicturesSelected.setVisibility(View.GONE);
                ivReportRightButton.setImageResource(R.drawable.ic_report);
                break;
        }
    }

    public void showNoContentAlert() {
        // The message depends on whether the report is offline.
        LvgDialogs.showErrorAlert(LvgBaseReportActivity.this, "check_no_content", "", getString(isOfflineReport() ? R.string.empty_photo_in_report_2 : R.string.empty_photos), new LvgDialogs.OnOk() {
            @Override
            public void ok() {
                isOfflineReport();
            }
        });
    }

    private void setTitleAsButton(boolean condition) {
        // True shows the tappable title button in place of the plain title text; false does the
        // reverse.
        tvReportTitle.setVisibility(condition ? View.GONE : View.VISIBLE);
        tvReportTitleButton.setVisibility(condition ? View.VISIBLE : View.GONE);
    }

    private boolean checkIfPresenterIsAlive() {
        if (presenter == null) {
            // Reacquires the shared presenter if the field was cleared.
            presenter = ReportPresenter.getInstance();
        }
        // With no current step or no type fragment, the first screen is rebuilt and false is
        // returned so the caller abandons its action.
        if (presenter.currentScreen == null || typeScreen == null) {
            makeFirstScreen();
            return false;
        }
        return true;
    }

    public void showFragment(String currentScreen) {
        // The key is stored before the lookup, so even an unknown key becomes the current step
        // before the activity finishes.
        presenter.currentScreen = currentScreen;
        Fragment f;
        switch (currentScreen) {
            case TYPE_SCREEN:
                if (typeScreen == null) typeScreen = new ReportTypeScreen();
                f = typeScreen;
                break;
            case TITLE_SCREEN:
                if (titleScreen == null) titleScreen = new ReportTitleScreen();
                f = titleScreen;
                break;
            case SELECT_PHOTO_SCREEN:
                if (selectPhotoScreen == null) selectPhotoScreen = new ReportSelectPhotoScreen();
                f = selectPhotoScreen;
                break;
            case DRAG_DROP_SCREEN:
                if (dragDropScreen == null) dragDropScreen = new ReportDragDropScreen();
                f = dragDropScreen;
                break;
            case REPORT_OFFLINE_SCREEN:
                if (reportOfflineScreen == null) reportOfflineScreen = new ReportOfflineScreen();
                f = reportOfflineScreen;
                break;
            case SHARE_SCREEN:
                if (shareScreen == null) shareScreen = new ReportShareScreen();
                f = shareScreen;
                break;
            default:
                f = null;
        }
        // Only a key outside the six known screens gives null, and that closes the activity.
        if (f == null) {
            finish();
            return;
        }

        // Replaces whatever step occupies the container and tags the fragment with its screen key.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.rootFragment, f, currentScreen)
                .commit();
    }

    private void postReportToServer(int typeId) {
        // A missing connection stops the post with an alert and leaves the user on the title step.
        if (noInternet()) {
            LvgDialogs.showErrorAlert(LvgBaseReportActivity.this, "internet_alert", getString(R.string.internet_connection_required), getString(R.string.report_internet_alert), defaultOk);
            return;
        }
        // The spinner stays until afterPostReport or an error path dismisses it.
        showSpinnerDialog();
        presenter.postReportToServer(getNet());

    }

    public void showSpinner(boolean showSpinner) {
        if (showSpinner) {
            showSpinnerDialog();
        } else {
            dismissSpinnerDialog();
        }
    }

    private boolean noInternet() {
        return !CommonUtils.isHasInternetConnection();
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title goes into the custom title view rather than the window title.
        tvReportTitle.setText(title);
    }

    public void showSendingAlert(String message) {
        // The alert appears only while the activity is resumed; dismissing it finishes the
        // activity and then calls ReportPresenter.clear().
        if (Lifecycle.State.RESUMED == getLifecycle().getCurrentState()) {
            dismissSpinnerDialog();
            LvgDialogs.showAlertWithDissmiss(LvgBaseReportActivity.this, "SENDING_ALERT", "", message, () -> {
            }, dialog -> {
                finish();
                ReportPresenter.clear();
            });
        }
    }

    @Override
    public void processErrorAfterMessage(EventAlert event) {
        showSpinner(false);
        // Error code -2 gets the internet-required alert; every other code goes to the inherited
        // handling.
        if (-2 != event.errorCode) {
            super.processErrorAfterMessage(event);
            return;
        }
        LvgDialogs.showErrorAlert(LvgBaseReportActivity.this, "internet_alert", getString(R.string.internet_connection_required), getString(R.string.report_internet_alert), defaultOk);
    }
}
