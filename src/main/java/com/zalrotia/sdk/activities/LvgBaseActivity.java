/*
 * Base activity for the SDK's screens. It attaches a global error observer and a phone-event
 * observer to the lifecycle, and subscribes to the event bus only between onStart and onStop. It
 * records the foreground flag in the shared singleton on resume and pause. It manages one spinner
 * dialog, one progress dialog and an incoming-call dialog, and reacts to alert and call-state
 * events on the main thread. Subclasses supply initViews, init and initListeners and decide when
 * to call them.
 */
package com.zalrotia.sdk.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.VoipHeartBeatEvent;
import com.zalrotia.sdk.error.GlobalErrorObserver;
import com.zalrotia.sdk.helpers.PhoneEventHelper;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.ui.SpinnerDialog;
import com.zalrotia.sdk.utils.NetworkUtils;
import com.zalrotia.sdk.voip.EventCallState;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk.voip.VoipHelper;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.location.LocationEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
* Base activity class for activities implementation.
*/
public abstract class LvgBaseActivity extends AppCompatActivity implements GlobalErrorObserver.Callback {

    public AlertDialog mCommonAlert;
    protected Dialog mDialog;
    protected DialogFragment incomingCallFragment;
    private ProgressDialog confDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // no title for activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Lifecycle lifecycle = getLifecycle();
        // The error observer gets this activity as its callback, through getActivity.
        lifecycle.addObserver(new GlobalErrorObserver(this));
        addEventObserver(lifecycle);
    }

    /**
     * Hook for the lifecycle observers beyond the error observer; an override replaces the default
     * phone-event observer unless it calls super.
     */
    protected void addEventObserver( Lifecycle lifecycle ) {
        lifecycle.addObserver(new PhoneEventHelper());
    }

    public void replaceFragment(Fragment fragment, int frameLayout) {
        // This uses the platform android.app fragment manager, not the AndroidX one. The commit is
        // scheduled, not run at once.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(frameLayout, fragment);
        ft.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The spinner dialog is dismissed and its reference cleared when the activity is
        // destroyed.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    @Override
    protected void onStart() {
        // Registering an already registered subscriber throws in EventBus, hence the check.
        // Registration happens in onStart, so events posted while the activity is stopped are not
        // delivered to it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The flag is cleared before the platform pause and set after the platform resume, so it
        // is true only between those two points.
        CommonSingleton.getInstance().setIsForeground(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonSingleton.getInstance().setIsForeground(true);
    }

    protected void showSpinnerDialog() {
        // Any previous spinner is dismissed first, so only one is shown.
        dismissSpinnerDialog();
        mDialog = new SpinnerDialog(this);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    protected void dismissSpinnerDialog() {
        // Exceptions while dismissing are printed and ignored. The reference is cleared so the
        // next showSpinnerDialog builds a new dialog.
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract void initViews();

    protected abstract void init();

    protected abstract void initListeners();

    public void processErrorAfterMessage(EventAlert event) {
        // empty method for override proposals
    }

    /**
     * EventBus rejects registration of a class with no subscriber methods. These empty handlers
     * mean every subclass can register, and subclasses may override them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationEvent(LocationEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVoipHeartBeatEvent(VoipHeartBeatEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN) // update UI
    public void onEventAlert(EventAlert event) {
        // Only the spinner show and hide types are handled here; any other alert type is ignored.
        switch (event.type) {
            case SPINNER_SHOW:
                showSpinnerDialog();
                break;

            case SPINNER_HIDE:
                dismissSpinnerDialog();
                break;

            default:
                break;
        }
    }

    protected void showProgressDialog( String message ) {
            dismissProgressDialog();
            confDialog = new ProgressDialog(this);
            confDialog.setCancelable(false);
            confDialog.setMessage(message);
            confDialog.setCanceledOnTouchOutside(false);
            confDialog.show();
    }

    /**
     * The reference is cleared only when the dialog was showing.
     */
    protected void dismissProgressDialog() {
            if( confDialog != null && confDialog.isShowing() ) {
                confDialog.dismiss();
                confDialog = null;
            }
    }

    protected void dismissCommonAlert() {

        if (mCommonAlert != null && mCommonAlert.isShowing()) {
            mCommonAlert.dismiss();
            mCommonAlert = null;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN) // update UI
    public void onEventCallState(EventCallState event) {
        onCallStateChanged(event);
    }


    protected void onCallStateChanged(EventCallState event) {
        // Call-state changes are acted on only while the activity is resumed. States 3 and 4 hide
        // the incoming-call dialog and stop the ringing sound, and state 0 only hides the dialog.
        Lifecycle.State state = getLifecycle().getCurrentState();

        if (Lifecycle.State.RESUMED == state) {
            int callState = event.state;

            switch (callState) {
                case 3:
                    hideIncomingCallView();
                    VoipHelper.playIncomingCallSound(this, false);
                    break;

                case 4:
                    hideIncomingCallView();
                    VoipHelper.playIncomingCallSound(this, false);
                    break;

                case 0:
                    hideIncomingCallView();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The ringing sound starts before the dialog appears. Accepting stops any active recording or
     * stream, hides the dialog, stops the sound and turns the speaker off. With a network it opens
     * the configured incoming-call screen, if one is set; without one it shows an alert and stops
     * the call. Declining hides the dialog, stops the sound and declines the call.
     */
    protected void showIncomingCallView() {
        VoipHelper.playIncomingCallSound(this, true);
        incomingCallFragment = LvgDialogs.showIncomingCall(this, new LvgDialogs.OnOkAndCancel() {
            @Override
            public void ok() {
                if (CommonSingleton.getInstance().isRecording() || CommonSingleton.getInstance().isStreaming()) {
                    EventToggleStream.postAdjustStop();
                }

                hideIncomingCallView();
                VoipHelper.playIncomingCallSound(LvgBaseActivity.this, false);
                VoipController.setSpeakerOn(false);


                boolean isHasNetwork = NetworkUtils.isNetworkConnection(getApplicationContext());
                if (isHasNetwork) {

                    Class incomingCallClass = CommonSingleton.getInstance().getLvgConf().getIncomingCallClass();
                    if (incomingCallClass != null) {
                        Intent intent = new Intent(LvgBaseActivity.this, incomingCallClass);
                        startActivity(intent);
                    }
                } else {
                    LvgDialogs.showErrorAlert(LvgBaseActivity.this, "error_alert_abstract_activity",
                            getString(R.string.alert),
                            getString(R.string.internet_connection_required),
                            null);
                    VoipController.globalStop();
                }
            }

            @Override
            public void cancel() {
                hideIncomingCallView();
                VoipHelper.playIncomingCallSound(LvgBaseActivity.this, false);
                VoipController.incomingCallDecline();
            }
        });
    }

    protected void hideIncomingCallView() {
        // The dialog is dismissed, but the reference is kept.
        if (incomingCallFragment != null) {
            incomingCallFragment.dismiss();
        }
    }

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }
}
