/*
 * Runs a sign-in screen where the user enters an email or phone number and is sent to a results or
 * no-results screen based on how many tickets the server reports. signInAction strips the input
 * mask, validates the value and starts one of two request chains. When auth is enabled, an
 * endpoint lookup (request 32) runs first and may ask to wipe local data before the deep-link
 * request (request 25). Otherwise request 25 is sent directly. A 400 or 401 error is treated as
 * zero tickets. While the screen is shown, EventBus upload events drive a progress view, and
 * tapping that view opens the file sync screen.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.EditText;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.db.DBConfiguration;
import com.zalrotia.sdk.preferences.AppSettingPrefs;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.Events.EventUploadComplete;
import com.zalrotia.sdk.services.Events.EventUploadInfo;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.services.UploadOfflineFileService;
import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.KeyboardUtils;
import com.zalrotia.sdk2.utils.LvgViewUtils;
import com.zalrotia.sdk2.views.LvgMaskWatcher;
import com.zalrotia.sdk2.views.LvgUploadingFilesView;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.AuthService;
import restmodule.models.NetMetaData;
import restmodule.models.TicketsCount;
import restmodule.net.Rest;

public class LvgAuthActivity extends LvgAbstractActivity {

    private static final String TAG = "LvgAuthActivity";

    /**
     * Holds the unmasked value from the last signInAction. The reset dialog callback and
     * sendDeepLinkResult read it later, so it must be set before any request is sent.
     */
    private String emailOrPhone;
    private EditText etUserInput;
    private LvgUploadingFilesView progressUploadingFiles;
    private LvgMaskWatcher maskWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettingPrefs appSetting = CommonSingleton.getInstance().getAppSetting();
        // This is the value that sendDeepLinkResult saved from the previous search, so the field
        // is prefilled with it.
        String enteredEmail = appSetting.getEnteredEmail();

        setContentView(R.layout.activity_sign_in);

        progressUploadingFiles = findViewById(R.id.progressUploadingFiles);

        etUserInput = findViewById(R.id.etUserInput);
        // Returning false leaves the editor action unconsumed, so the keyboard still gets its
        // default handling after the search starts.
        etUserInput.setOnEditorActionListener((v, actionId, event) -> {
            KeyboardUtils.hideKeyboard(v);
            signInAction();
            return false;
        });

        etUserInput.setText(enteredEmail);
        // The cursor is moved only after setText, because setting the text resets the selection.
        LvgViewUtils.cursorToEnd(etUserInput);

        findViewById(R.id.btSearch).setOnClickListener(v -> signInAction());
        progressUploadingFiles.setOnClickListener(v -> startActivity(new Intent(this, LvgSyncFilesActivity.class)));

        // The watcher is created once here but attached only in onResume, so it is active only
        // while the screen is resumed.
        maskWatcher = new LvgMaskWatcher();

        findViewById(R.id.tvOpenEmail).setOnClickListener((v) -> {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_EMAIL);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        });

        findViewById(R.id.tvOpenMessages).setOnClickListener(v -> {
            String defaultSms = Settings.Secure.getString(getContentResolver(),"sms_default_application");
            // No default SMS app set: nothing to open
            Intent intent = defaultSms != null ? this.getPackageManager().getLaunchIntentForPackage(defaultSms) : null;
            // getLaunchIntentForPackage returns null when the package has no launchable activity,
            // so this check also covers an SMS app that cannot be opened.
            if (intent != null) {
                startActivity(intent);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUploading(EventUploadInfo ev) {
        // updateSyncProgress runs first so that the view is enabled whenever uploads are pending,
        // before the isProgressEnabled check decides whether to show the per-file progress.
        updateSyncProgress();
        if (progressUploadingFiles.isProgressEnabled()) {
            progressUploadingFiles.setProgress(ev.currentUploadFileProgress);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUploadComplete(EventUploadComplete ev) {
        progressUploadingFiles.disableProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs while maskWatcher is detached, because onPause removed it and onCreate never
        // adds it, so any formatting done here does not pass through the watcher.
        LvgMaskWatcher.updateMaskIfNeeded(etUserInput);
        // Adding here and removing in onPause keeps exactly one copy of the watcher attached
        // across repeated resume cycles.
        etUserInput.addTextChangedListener(maskWatcher);
        updateSyncProgress();
        // Each time the screen resumes, the upload job is started immediately, and TAG is passed
        // as the caller.
        LvgUploadJobService.startImmediately(TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        etUserInput.removeTextChangedListener(maskWatcher);
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        // Only the ids this screen sends are handled (32 from the endpoint lookup, 25 from the
        // deep-link request). Other ids fall through without action.
        switch (event.getMetaData().getRequestId()) {
            case 32: {
                final AuthService data = (AuthService) event.getPayload();
                if (data.isNeedResetData()) {
                    String label;
                    try {
                        // Any exception while reading the server settings, such as when none are
                        // loaded, falls back to the word "account" in the warning.
                        label = CommonSingleton.getInstance().getServerSetting().getTicketLabel();
                    } catch (Exception e) {
                        e.printStackTrace();
                        label = "account";
                    }
                    LvgDialogs.showErrorAlert(this,
                            "warningClearDialog",
                            "Warning",
                            String.format(Locale.getDefault(), getString(R.string.switching_claims_warning), label),
                            R.string.new_endpoint_continue,
                            R.string.cancel,
                            new LvgDialogs.OnOkAndCancel() {
                                @Override
                                public void ok() {
                                    // The spinner shown by signInAction stays up through this
                                    // dialog. On success it is dismissed only when request 25
                                    // returns.
                                    if (DBConfiguration.clearData(getApplicationContext())) {
                                        SessionPrefs.clear(); // clear all pref then use updateEndPoint
                                        UploadOfflineFileService.stopUploadService();
                                        Notification.cancelAll();
                                        Rest.updateEndPoint(data.getEnv().getWorkUrl(), data.getEnv().getRootUrl());
                                        // The cached AWS clients are set to null after the
                                        // endpoint switch, so clients built for the old
                                        // environment are not reused.
                                        CommonSingleton.getInstance().setAwsAuditClient(null);
                                        CommonSingleton.getInstance().setAwsUploadClient(null);
                                        getNet().sendDeepLink(new NetMetaData(25, hashCode), emailOrPhone);
                                    } else {
                                        dismissSpinnerDialog();
                                        LvgDialogs.showErrorAlert(
                                                LvgAuthActivity.this,
                                                "errorClearDialog",
                                                "",
                                                getString(R.string.error_clear_data),
                                                null);
                                    }
                                }

                                @Override
                                public void cancel() {
                                    dismissSpinnerDialog();
                                }
                            });
                } else {
                    // No reset is needed, so the chain goes straight to the deep-link request
                    // using the same emailOrPhone.
                    getNet().sendDeepLink(new NetMetaData(25, hashCode), emailOrPhone);
                }
                break;
            }

            case 25: {
                dismissSpinnerDialog();
                TicketsCount payload = (TicketsCount) event.getPayload();
                sendDeepLinkResult(payload);
                break;
            }
        }
    }

    @Override
    public void processErrorBeforeMessage(EventAlert ev) {
        dismissSpinnerDialog();
        if (ev.errorCode == HttpURLConnection.HTTP_UNAUTHORIZED
                || ev.errorCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            // A 401 or 400 is not shown as a failure. Instead, it is mapped to a zero count, which
            // sends the user to the no-results screen just as an empty search would.
            TicketsCount ticketsCount = new TicketsCount();
            ticketsCount.setTicketsCount(0);
            sendDeepLinkResult(ticketsCount);
        }
    }

    private void updateSyncProgress() {
        // EventUploadInfo.getTotalUploadFile is read fresh on each call. With a total of 3 the
        // view is enabled for 3 files, and with 0 it is hidden.
        int totalUploadFile = EventUploadInfo.getTotalUploadFile();
        if (totalUploadFile > 0) {
            progressUploadingFiles.enableProgress(totalUploadFile);
        } else {
            progressUploadingFiles.disableProgress();
        }
    }

    private void sendDeepLinkResult(TicketsCount ticketsCount) {
        // The search value is saved before navigating, so the next onCreate prefills the input
        // with it.
        CommonSingleton.getInstance().getAppSetting().setEnteredEmail(emailOrPhone);
        int ticketsCountValue = ticketsCount.getTicketsCount();
        // For example, a count of 0 opens the no-results screen and a count of 4 opens the results
        // screen with 4. Either way this screen then finishes.
        if (ticketsCountValue == 0) {
            SearchNoResultsActivity.starter(this, emailOrPhone, true);
        } else {
            SearchResultsActivity.starter(this, emailOrPhone, ticketsCountValue, true);
        }
        finish();
    }

    private void signInAction() {
        // The mask is derived from the current text and then removed, so validation and every
        // request use the raw value rather than the formatted one.
        String mask = LvgMaskWatcher.getMask(etUserInput.getText().toString());
        emailOrPhone = LvgMaskWatcher.userInputWithoutMask(etUserInput.getText(), mask);

        if (!CommonUtils.isCheckEmailOrPhoneNumber(emailOrPhone)) {
            // When validation fails, no request is sent and no spinner is shown.
            LvgDialogs.showErrorAlert(LvgAuthActivity.this, TAG, "", "No results", null);
            return;
        }

        showSpinnerDialog();
        // This configuration flag picks the chain. When it is on, the endpoint lookup (32) comes
        // first, and its handler then sends request 25.
        if (CommonSingleton.getInstance().getLvgConf().isAuthEnabled()) {
            getNet().getCustomerEndPoint(new NetMetaData(32, hashCode), emailOrPhone);
        } else {
            getNet().sendDeepLink(new NetMetaData(25, hashCode), emailOrPhone);
        }
    }

}
