package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.helpers.AntiFraudHelper;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.managers.EventHeadsetState;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk2.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Contact;
import restmodule.models.ticket.TicketDetailed;

/**
 * Outgoing call screen: calls the claim's contact over WebRTCBaseCall (an audio session with the
 * contact's phone as SIP participant), shows the call state and closes when the call ends.
 */
public class LvgOutgoingCallActivity extends LvgCallActivity {

    private ImageView voipSOType;
    private TextView callStatusView;
    private TextView voipSOText;

    public static void start(AppCompatActivity activity, Claims claim, TicketDetailed ticketDetailed, String phone,
                             String name, String type, UserProfile userProfile) {
        LvgCallActivity.claim = claim;
        LvgCallActivity.ticketDetailed = ticketDetailed;
        LvgCallActivity.phoneToCall = phone;
        LvgCallActivity.name = name;
        LvgCallActivity.type = type;
        LvgCallActivity.userProfile = userProfile;
        activity.startActivity(new Intent(activity, LvgOutgoingCallActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lvg_call_activity);

        voipSOType = findViewById(R.id.voipSOType);
        voipSOText = findViewById(R.id.voipSOText);
        callStatusView = findViewById(R.id.call_status);
        callStatusView.setText(R.string.call_status_calling);
        ((TextView) findViewById(R.id.officer_name)).setText(name);
        ((TextView) findViewById(R.id.officer_type)).setText(contactType(type));
        ImageUtils.loadSmallUserAvatar(findViewById(R.id.officer_avatar), userProfile,
                R.drawable.ic_user_vector, R.drawable.ic_user_vector);

        findViewById(R.id.endCallBox).setOnClickListener(v -> stopCall());
        findViewById(R.id.voipSO).setOnClickListener(v -> {
            WebRTCBaseCall.revertHeadsetOutputState();
            updateSO(voipSOType, voipSOText);
        });
        findViewById(R.id.cameraBox).setOnClickListener(new AntiFraudHelper(this, claim.getTicketId(), this::startStream));

        WebRTCBaseCall.getInstance().setCallback(this);
        // A re-created screen keeps the running call.
        if (!WebRTCBaseCall.getInstance().isCallActive()) {
            WebRTCBaseCall.getInstance().startCall(phoneToCall, claim.getTicketId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSO(voipSOType, voipSOText);
        // The call's state may have changed while the screen was not registered for events.
        CommonSingleton.getInstance().repeatLastVoipStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVoipStatus(CommonSingleton.VOIPStatus status) {
        switch (status) {
            case onConnecting:
                callStatusView.setText(R.string.connecting);
                break;
            case onConnected:
                callStatusView.setText(R.string.call_status_connected);
                break;
            case onDisconnected:
            case onDisconnectedError:
                callStatusView.setText(R.string.call_status_disconnected);
                if (!isFinishing()) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventHeadsetStateChanged(EventHeadsetState ignore) {
        updateSO(voipSOType, voipSOText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A stream that took photos or videos changes the claim the caller shows.
        if (requestCode == REQ_ID_STREAM_ACTIVITY && resultCode == RESULT_OK) {
            EventRefreshClaimDetail.post();
        }
    }

    @Override
    protected void stopCall() {
        WebRTCBaseCall.getInstance().userHangUp();
    }

    /**
     * Hanging up ends the call; the disconnect it reports closes the screen.
     */
    @Override
    public void onBackPressed() {
        stopCall();
        if (!isFinishing()) {
            super.onBackPressed();
        }
    }

    @Override
    public void setPublishAudio(boolean publishAudio) {
        setDebugMicAsEnabled(publishAudio);
    }

    @Override
    public void setCurrentSessionId(String sessionId) {
        toLog("call session " + sessionId);
    }

    private String contactType(String type) {
        if (Contact.ADJUSTER.equalsIgnoreCase(type)) {
            return getString(R.string.adjuster);
        } else if (Contact.ESTIMATOR.equalsIgnoreCase(type)) {
            return getString(R.string.estimator);
        }
        return getString(R.string.point_of_contact);
    }
}
