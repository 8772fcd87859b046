package com.zalrotia.sdk.voip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.zalrotia.sdk.FCM;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.StreamActivityBASE;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.services.notification.NotificationByCmd;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;

import net.orange_box.storebox.StoreBox;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.Demonstration;
import restmodule.models.VoipRefCode;
import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.TicketDetailed;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * VoIP calls of the user: the check-in with a reference code, the incoming call that FCM announces,
 * and the state of the call. Calls talk over WebRTCBaseCall; its session states become
 * EventCallState events: 1 incoming, 3 connecting, 2 in call, 0 ended (complete type 3 completed,
 * 1 declined, 5 error with error type 0 connecting or 2 no internet).
 */
public class VoipController {
    private static final String TAG = "VoipController";

    private static final int STATE_IDLE = 0;
    private static final int STATE_INCOMING = 1;
    private static final int STATE_IN_CALL = 2;
    private static final int STATE_CONNECTING = 3;

    private static final int COMPLETE_DECLINED = 1;
    private static final int COMPLETE_COMPLETED = 3;
    private static final int ERROR_CONNECTING = 0;
    private static final int ERROR_INTERNET = 2;

    /**
     * The instance exists only to receive EventBus events; all state is static.
     */
    private static final VoipController instance = new VoipController();
    private static VoipPrefs prefs;
    private static Class streamActivityClass;
    private static boolean isNotificationEnabled;
    private static int callState = STATE_IDLE;

    public interface OnCheckinListener {
        void onSuccess();

        void onFail();
    }

    private VoipController() {
    }

    /**
     * @param activityClass         the screen the incoming-call notification opens
     * @param isNotificationEnabled whether an incoming call shows a notification
     */
    public static void init(Class activityClass, boolean isNotificationEnabled) {
        streamActivityClass = activityClass;
        VoipController.isNotificationEnabled = isNotificationEnabled;
        // init may run more than once. EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
    }

    public static VoipPrefs getPrefs() {
        if (prefs == null) {
            // Created lazily, since the application context is not there when the class loads.
            prefs = StoreBox.create(LvgApplication.getContext(), VoipPrefs.class);
        }
        return prefs;
    }

    /**
     * Shows the current call state again, for a screen that comes to the front.
     */
    public static void initUI() {
        // Idle sends nothing, because a new screen starts out idle.
        if (callState != STATE_IDLE) {
            EventCallState.send(callState);
        }
    }

    public static void enableNotification(boolean isEnabled) {
        isNotificationEnabled = isEnabled;
    }

    public static int getCallState() {
        return callState;
    }

    /**
     * An incoming call has been announced (its call id is in the prefs' notification message): the
     * call rings on the screen in front, or, in the background and while notifications are enabled,
     * a notification opens the init screen.
     */
    public static void showNotification() {
        // The state only moves from idle. An announcement during a call leaves the state alone but
        // can still show a notification.
        if (callState == STATE_IDLE) {
            callState = STATE_INCOMING;
            EventCallState.send(STATE_INCOMING);
        }
        // In front, the screen reacts to the event, so the notification is for the background
        // only.
        if (isNotificationEnabled && streamActivityClass != null && !CommonSingleton.getInstance().isInForeground()) {
            NotificationByCmd.showIncomingCallNotify(NotificationByCmd.preparePendingIntent(streamActivityClass));
        }
    }

    /**
     * Answers the ringing call: a call session is requested with the announced call id as the
     * caller's SIP address, for the selected claim.
     */
    public static void incomingCallAnswer() {
        // The state stays INCOMING here; it becomes CONNECTING when WebRTCBaseCall reports
        // onConnecting.
        if (callState != STATE_INCOMING) {
            Log.e(TAG, "incomingCallAnswer() without an incoming call, state " + callState);
            return;
        }
        Notification.cancelAll();
        Claims claim = Claims.getSelectedCurrentTicket();
        // Without a selected claim the ticket id is 0.
        WebRTCBaseCall.getInstance().startCall(getPrefs().getNotificationMessage(), claim == null ? 0 : claim.getTicketId());
    }

    public static void incomingCallDecline() {
        if (callState != STATE_INCOMING) {
            return;
        }
        // The state is reset before the event, so listeners reading getCallState() see idle.
        callState = STATE_IDLE;
        Notification.cancelAll();
        EventCallState.sendComplete(COMPLETE_DECLINED);
    }

    /**
     * Hangs up the call, or declines it while it rings.
     */
    public static void callDrop() {
        // A ringing call has no WebRTC session yet, so it is only declined locally.
        if (callState == STATE_INCOMING) {
            incomingCallDecline();
        } else if (WebRTCBaseCall.getInstance().isCallActive()) {
            WebRTCBaseCall.getInstance().userHangUp();
        }
    }

    /**
     * Ends every VoIP activity: the call, the ringtone and the call notifications.
     */
    public static void globalStop() {
        callDrop();
        VoipHelper.releasePlayer();
        Notification.cancelAll();
    }

    public static void asyncStopCall() {
        // Can be called from any thread. The stop runs on the main thread, where onVoipStatus also
        // changes the call state.
        new Handler(Looper.getMainLooper()).post(VoipController::globalStop);
    }

    /**
     * A phone (GSM) call was answered: it takes over from the VoIP call.
     */
    public static void voiceCallAccepted() {
        callDrop();
    }

    /**
     * A phone (GSM) call ended or was declined: the screen shows the VoIP state again.
     */
    public static void voiceCallDeclined() {
        initUI();
    }

    public static boolean isSpeakerOn() {
        return getAudioManager().isSpeakerphoneOn();
    }

    public static void setSpeakerOn(boolean isOn) {
        getAudioManager().setSpeakerphoneOn(isOn);
    }

    /**
     * The point of contact of the selected claim, who calls the user; null when unknown.
     */
    public static UserProfile getOfficerIsCalling() {
        Claims claim = Claims.getSelectedCurrentTicket();
        if (claim == null) {
            return null;
        }
        TicketDetailed ticketDetailed = ClaimDetails.fromLocal(claim.getTicketId());
        return ticketDetailed == null ? null : ticketDetailed.getPointOfContact();
    }

    public static boolean isCheckedIn() {
        // clearCheckin() sets the code to null, so this becomes false after checkout.
        return getPrefs().getRefCode() != null;
    }

    /**
     * Registers the reference code (a null code lets the server choose one) with this device's FCM
     * token and the current demonstration; the server's code is kept as the check-in.
     */
    public static void checkinWithGcm(StreamActivityBASE activity, String code, OnCheckinListener listener) {
        FCM.getInstance().requestFirebaseToken(new FCM.FirebaseTokenListener() {
            @Override
            public void onSuccess(String token) {
                Demonstration demonstration = CommonSingleton.getInstance().getDemonstration();
                RestManager.getRestVOIP().postRefCode(code, token,
                        demonstration == null ? null : demonstration.getId(),
                        demonstration == null ? null : demonstration.getDemonstrationUUID(),
                        new Callback<VoipRefCode>() {
                            @Override
                            public void success(VoipRefCode refCode, Response response) {
                                getPrefs().setRefCode(refCode.code);
                                // A missing id is stored as 0, which checkout() reads as nothing
                                // to delete on the server.
                                getPrefs().setRefCodeID(refCode.id == null ? 0 : refCode.id);
                                getPrefs().setTicketId(refCode.ticketID);
                                CommonSingleton.getInstance().updateCheckInTimestamp();
                                listener.onSuccess();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Log.e(TAG, "check-in failed: " + error.getMessage());
                                listener.onFail();
                            }
                        });
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, "check-in without FCM token: " + throwable);
                listener.onFail();
            }
        });
    }

    /**
     * Deletes the registered reference code on the server and forgets it.
     */
    public static void checkout(OnCheckinListener listener, Context context) {
        int refCodeId = getPrefs().getRefCodeID();
        // Without a server id, only the local check-in is dropped and no request is sent.
        if (refCodeId == 0) {
            clearCheckin();
            listener.onSuccess();
            return;
        }
        RestManager.getRestVOIP().deleteRefCode(refCodeId, new ResponseCallback() {
            @Override
            public void success(Response response) {
                clearCheckin();
                listener.onSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "checkout failed: " + error.getMessage());
                // On failure the local check-in is kept, so a later checkout can retry the delete.
                listener.onFail();
            }
        });
    }

    private static void clearCheckin() {
        getPrefs().setRefCode(null);
        getPrefs().setRefCodeID(0);
        getPrefs().setTicketId(null);
    }

    private static AudioManager getAudioManager() {
        return (AudioManager) LvgApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Follows the call session of WebRTCBaseCall. It reports a disconnect twice, so an ended call
     * is reported once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVoipStatus(CommonSingleton.VOIPStatus status) {
        switch (status) {
            case onConnecting:
                callState = STATE_CONNECTING;
                EventCallState.send(STATE_CONNECTING);
                break;
            case onConnected:
                callState = STATE_IN_CALL;
                CommonSingleton.getInstance().setVOIPCall(true);
                EventCallState.send(STATE_IN_CALL);
                break;
            case onDisconnected:
            case onDisconnectedError:
                // The second disconnect finds the state idle and is skipped. A disconnect while
                // the call only rings is ignored, too.
                if (callState == STATE_IDLE || callState == STATE_INCOMING) {
                    break;
                }
                // A call that connected and then dropped counts as completed. One that never
                // connected is an error: connecting if there is internet, otherwise no internet.
                boolean wasInCall = callState == STATE_IN_CALL;
                callState = STATE_IDLE;
                CommonSingleton.getInstance().setVOIPCall(false);
                if (wasInCall) {
                    EventCallState.sendComplete(COMPLETE_COMPLETED);
                } else {
                    EventCallState.sendError(CommonUtils.isHasInternetConnection() ? ERROR_CONNECTING : ERROR_INTERNET);
                }
                break;
            default:
                break;
        }
    }
}
