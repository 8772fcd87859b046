/*
 * Gives streaming screens shared lifecycle handling and stream actions, while subclasses supply
 * the uiStream helper. Creation posts a request to start processing offline files. Resume marks
 * the stream activity open and in the foreground, registers location updates and records whether a
 * GSM call is off-hook, and pause clears the open and foreground state. Destruction plans an
 * upload job. Share, photo, flashlight and EventBus stream events go to uiStream, and a phone call
 * state event either stops an active WebRTC call or lets uiStream handle the GSM call while
 * streaming.
 */
package com.zalrotia.sdk.activities;

import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.helpers.ShareHelper;
import com.zalrotia.sdk.helpers.UIStreamWebRTC;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.log.audit3.mobile.AuditMobileConnectivityLog;
import com.zalrotia.sdk.log.debug.DebugStream;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.services.Events.EventPhoneCallState;
import com.zalrotia.sdk.services.Events.EventPrepareOfflineFiles;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class LvgStreamActivity extends LvgBaseActivity {
    /**
     * Stays null here; isStreaming checks for null, but the other helpers and event handlers call
     * it directly, so a subclass must set it before they run.
     */
    public UIStreamWebRTC uiStream = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventPrepareOfflineFiles.postStartProcessFile();
    }

    @Override
    protected void initViews() {}

    @Override
    protected void init() {}

    @Override
    protected void initListeners() {}

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        CommonSingleton.getInstance().streamActivityOpen();
        CommonSingleton.getInstance().setIsForeground(true);

        LvgLocationManager.getInstance().registryLocationUpdates(this);

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // If the telephony service is unavailable or the phone is ringing, the stored GSM call
        // flag keeps its previous value; off-hook sets it and idle clears it.
        if(tm != null) {
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    CommonSingleton.getInstance().setGSMCallAsActive(true);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    CommonSingleton.getInstance().setGSMCallAsActive(false);
                    break;

            }
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        CommonSingleton.getInstance().streamActivityClose();
        CommonSingleton.getInstance().setIsForeground(false);

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LvgUploadJobService
                .planeJob();

        super.onDestroy();
    }

    protected void actionShare() {
        // Sharing receives the current streaming state, which is false while uiStream is null.
        new ShareHelper(this).actionShare(isStreaming());
    }


    protected boolean isStreaming() {
        return uiStream != null && uiStream.isStreaming();
    }

    protected boolean isFlashlight() {
        return uiStream.isFlashlight();
    }

    protected void takePhotoAction(String tag, StreamActivityConf conf) {
        // Starts a bundle with the photo tag, and when conf asks for an attachment adds
        // TAKE_PHOTO_AS_ATTACHMENT to that same bundle; a null conf leaves only the tag.
        Bundle arguments = PhotoHelper.makeArgumentsByTag("PHOTO_TAG", tag, null);

        if (conf != null && conf.isTakePhotoAsAttachment()) {
            arguments = PhotoHelper.makeArgumentsByTag("TAKE_PHOTO_AS_ATTACHMENT", true, arguments);
        }

        uiStream.takePhotoAction(arguments);

        // The snapshot audit entry is recorded after the photo request has gone to uiStream.
        AuditMobileConnectivityLog.takeSnapshot();
    }

    protected void turnFlashlight(boolean isFlashOn) {
        uiStream.turnFlashlight(isFlashOn);
    }

    public boolean isProcessingSnapshot() {
        return uiStream.isProcessingSnapshot();
    }

    /**
     * EventBus delivers both stream events on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventToggleStream(EventToggleStream e) {
        uiStream.toggleStream(e);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventStopStream(EventStopStream e) {
        uiStream.processStopStream(e);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void phoneCallStateReceived(EventPhoneCallState e) {
        DebugStream.toLog("phoneCallStateReceived() ");

        // An active WebRTC call takes precedence: it is stopped and the stream is not told about
        // the GSM call. With neither a call nor a stream, nothing happens.
        if(WebRTCBaseCall.getInstance().isCallActive()) {
            WebRTCBaseCall.getInstance().stopCall();
        } else if(isStreaming()) {
            uiStream.processGSMCall();
        }
    }
}
