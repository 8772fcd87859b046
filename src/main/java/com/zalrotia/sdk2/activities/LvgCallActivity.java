/*
 * Base screen for voice/video calls. It keeps the screen on, listens for headset changes while the
 * screen is visible, and posts an ongoing-call notification when the user leaves during an active
 * WebRTC call. Tapping that notification brings this activity back. Static fields hold the current
 * call context (profile, ticket, claim, phone, name, type), which startStream reads. A GSM phone
 * call event closes the screen by default, and subclasses can change this by overriding
 * onGSMCallStateEvent.
 */
package com.zalrotia.sdk2.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.LvgStreamActivityPRO;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.managers.HeadsetManager;
import com.zalrotia.sdk.services.Events.EventPhoneCallState;
import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.services.notification.NotificationByCmd;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.ClaimStatus;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.TicketDetailed;

/**
 * Acts as the host for the WebRTC call through webRTCCallbackActivity, which returns this
 * activity.
 */
public abstract class LvgCallActivity extends LvgAbstractActivity implements WebRTCBaseCall.WebRTCBaseCallCallback {

    private static final String TAG = "LvgCallActivity";
    protected static final int NOTIFICATION_REQUEST_CODE = 112;
    protected static final int REQ_ID_STREAM_ACTIVITY = 300;
    /**
     * These context fields are static, so every instance of every subclass shares them, and they
     * outlive a recreated activity for the life of the process.
     */
    protected static UserProfile userProfile;
    protected static String phoneToCall;
    protected static TicketDetailed ticketDetailed;
    protected static Claims claim;
    /**
     * Optional debug button, which a subclass may never assign; setDebugMicAsEnabled does nothing
     * while it is null.
     */
    protected AppCompatButton debugMic;
    protected static String name;
    protected static String type;

    // - - - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - -  - - - - - - - - - -  - - - - - - - - - -
    // region Lifecycle
    // - - - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - -  - - - - - - - - - -  - - - - - - - - - -

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep screen on on this Page
        Window w = getWindow();
        // The flag belongs to this window, so the screen may sleep again once the activity is
        // gone.
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        // Clearing the headset listener here balances the initHeadsetListener call in onStart, so
        // the listener exists only while the screen is visible.
        HeadsetManager.clearHeadsetListener();
        // The notification is posted only while a call is still running, which gives the user a
        // way back to the concrete subclass (this.getClass()).
        if (WebRTCBaseCall.getInstance().isCallActive())
            NotificationByCmd.notifyActiveCall(preparePendingIntent(this.getClass()), getString(R.string.app_name), getString(R.string.notification_voip));
        super.onStop();
    }

    /**
     * The request code is fixed, so each call reuses the same PendingIntent slot and
     * FLAG_UPDATE_CURRENT replaces its intent. REORDER_TO_FRONT raises the existing instance of
     * cls instead of stacking a new one.
     */
    protected PendingIntent preparePendingIntent(Class cls) {
        Intent notificationIntent = new Intent(getApplicationContext(), cls);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return PendingIntent.getActivity(getApplicationContext(), NOTIFICATION_REQUEST_CODE, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, as the counterpart to the active-call notification that onStop
        // may post.
        Notification.cancelAll();
        // Register headset plug event
        HeadsetManager.getInstance().initHeadsetListener();
    }

    // - - - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - -  - - - - - - - - - -  - - - - - - - - - -
    // region Alerts
    // - - - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - -  - - - - - - - - - -  - - - - - - - - - -

    protected void showErrorAlert(String error, boolean finish) {
        showAlert(getString(R.string.alert), error, finish);
    }

    /**
     * When finish is true, the activity closes only from the dialog's dismissal callback, not
     * while the alert is still on screen.
     */
    protected void showAlert(String title, String error, boolean finish) {
        LvgDialogs.showErrorAlert(this, "call_alert", title, error, () -> {
            if (finish)
                finish();
        });
    }

    /**
     * The Bluetooth branch is chosen only when a Bluetooth headset is connected and SCO audio is
     * on. For example, a connected headset with SCO off still shows the speaker icon and text.
     * Null views are skipped.
     */
    protected void updateSO(ImageView imageView, TextView textView) {
        AudioManager audioManager = (AudioManager) LvgApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        boolean isBluetoothOn = false;
        if (HeadsetManager.isBluetoothHeadsetConnected()) {
            isBluetoothOn = audioManager.isBluetoothScoOn();
        }
        if (imageView != null)
            imageView.setImageResource(isBluetoothOn ? R.drawable.headset_on : R.drawable.speaker_voip_on);
        if (textView != null)
            textView.setText(isBluetoothOn ? R.string.headset : R.string.speaker);
    }

    // endregion

    protected void startStream() {
        // Set before the launch so the disclaimer flow returns to the stream screen. This method
        // requires the static claim to be set, because claim.getId() is read below.
        LvgDisclaimerActivity.backToActivity = LvgStreamActivityPRO.class;
        String tag = ClaimStatus.getPictureTagByClaimDetail(ticketDetailed);
        LvgStreamActivityPRO.start(this, REQ_ID_STREAM_ACTIVITY, new StreamActivityConf.Builder()
                .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM)
                .setUserProfile(userProfile)
                .setPictureTag(tag)
                .addFlag(1)
                .setSpeedTestVisibility(ApplicationType.getApplicationType() == 5 ? View.GONE : View.VISIBLE)
                .build(), claim.getId(), WorkStatus.ONLINE_MODE);
    }

    protected void showInternetConnectionAlert() {
        // Shown with no title, and the screen closes once the alert is dismissed.
        showAlert(null, getString(R.string.no_internet_connection), true);
    }

    protected static void toLog(String s) {
        Log.d(TAG + " WebRTC " + s);
    }

    protected static void toErrorLog(String s) {
        Log.e(TAG + " WebRTC " + s);
    }

    protected void stopCall() {
    }

    /**
     * Green "MIC ENABLED" or red "MIC DISABLED", applied only if the button exists.
     */
    protected void setDebugMicAsEnabled(boolean isEnabled) {
        if (debugMic != null) {
            debugMic.setText(isEnabled ? "MIC ENABLED" : "MIC DISABLED");
            debugMic.setTextColor(getResources().getColor(isEnabled ? R.color.upload_color_green : R.color.red));
        }
    }

    @Override
    public AppCompatActivity webRTCCallbackActivity() {
        return this;
    }

    public void muteMic(View v) {
        // The mute state toggle is handled entirely by the shared WebRTC call instance.
        WebRTCBaseCall.getInstance().manualMuteMicClicked();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gsmPhoneCallReceived(EventPhoneCallState eventPhoneCallState) {
        // Delivered on the main thread and forwarded to an overridable hook, so subclasses can
        // change the reaction.
        onGSMCallStateEvent(eventPhoneCallState);
    }

    /**
     * Close current activity
     *
     * @param eventPhoneCallState - current call event state
     */
    protected void onGSMCallStateEvent(EventPhoneCallState eventPhoneCallState) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the status bar comes back after anything that hid it while
        // paused.
        showSystemUI();
    }

    /**
     * Method is used to show SystemUI (status bar) for the devices with API level 30 and above.
     */
    protected void showSystemUI() {
        // Below API 30 this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(true);
            final WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                // Show status bar
                insetsController.show(WindowInsets.Type.statusBars());
                insetsController.setSystemBarsBehavior(0);
            }
        }
    }
    // endregion
}
