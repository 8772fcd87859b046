/*
 * Base activity for the SDK's screens, adding a per-instance hash code, a spinner and a progress
 * dialog, EventBus handling, permission requests and the incoming VoIP call UI. onCreate restores
 * or generates the hash code and restores a spinner that was showing, and onSaveInstanceState
 * writes both values back. It also starts location updates and attaches error and phone-event
 * lifecycle observers. The activity is registered on EventBus from onStart until onStop, and
 * sticky NetEvents reach it only when their metadata hash code equals its own. Subclasses plug in
 * by overriding the empty protected hooks such as onNewStickyNetEvent, onVOIPCallStateEvent,
 * getActiveVoipCalls and onPermissionGranted.
 */
package com.zalrotia.sdk2.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.activities.events.VoipHeartBeatEvent;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Settings;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.error.GlobalErrorObserver;
import com.zalrotia.sdk.helpers.PhoneEventHelper;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.services.notification.NotificationByCmd;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.ui.SpinnerDialog;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.NetworkUtils;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk.voip.EventCallState;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk.voip.VoipHelper;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.NetworkConnectivityChangeEvent;
import com.zalrotia.sdk2.activities.starters.StartAuthActivity;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.sdk2.geofence.GeofenceManager;
import com.zalrotia.sdk2.helpers.RxCallable;
import com.zalrotia.sdk2.helpers.Sdk3GlobalErrorObserver;
import com.zalrotia.sdk2.net.Net;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.LvgCommonUtils;
import com.zalrotia.sdk2.utils.LvgSharedPrefs;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.orange_box.storebox.StoreBox;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.NetMetaData;
import restmodule.models.ticket.Ticket;
import restmodule.net.Rest;

import retrofit.RetrofitError;

public abstract class LvgAbstractActivity extends AppCompatActivity implements GlobalErrorObserver.Callback {

    @SuppressWarnings("unused")
    private final static String TAG = LvgAbstractActivity.class.getSimpleName();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the hash code and
     * spinner state survive recreation.
     */
    private final static String BUNDLE_HASH_CODE = "bundleHashCode";
    private final static String BUNDLE_IS_SPINNER_SHOWN = "bundleSpinnerShown";

    private static final int REQUEST_CODE = 251;
    /**
     * Static, so it is shared by every instance: the latest checkPermissions call on any activity
     * replaces it, and onRequestPermissionsResult forwards results to whichever request is stored.
     */
    private static PermissionUtil.PermissionRequestObject permissionRequest;

    /**
     * Keys this instance across recreation; getClaimsAssignedToMe puts it into NetMetaData, and
     * onNewNetEvent passes on only events whose metadata carries the same value.
     */
    protected String hashCode;
    /**
     * Reset to false each time the incoming-call dialog is shown and set true only by its cancel
     * button, so subclasses can tell a user decline from other call endings.
     */
    protected boolean isCallManualDecline = false;

    /**
     * Holds the spinner; it is null when none has been created or after dismissSpinnerDialog has
     * run.
     */
    protected Dialog mDialog;
    private DialogFragment incomingCallFragment;
    private ProgressDialog confDialog;

    private LvgSharedPrefs lvgSharedPrefs;

    public static String generateHashCode() {
        // A random UUID string (36 characters with hyphens), so every freshly created activity
        // gets its own key.
        return UUID.randomUUID().toString();
    }

    public String getHashCode() {
        return hashCode;
    }

    protected void init() {
    }

    protected void initViews() {
    }

    protected void initListeners() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, hence before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Keeping the earlier value lets sticky NetEvents posted for the previous instance
            // still match after rotation.
            hashCode = savedInstanceState.getString(BUNDLE_HASH_CODE);

            // The dialog itself is not restored by the platform; the saved flag is used to
            // recreate it.
            if (savedInstanceState.getBoolean(BUNDLE_IS_SPINNER_SHOWN)) {
                showSpinnerDialog();
            }
        } else {
            hashCode = generateHashCode();
        }

        // Location updates start here and are stopped in onDestroy.
        LvgLocationManager.getInstance().registryLocationUpdates(this);
        //DO NOT REMOVE IT!
        GeofenceManager.getInstance(this).lastKnownLocation();

        // StoreBox builds the typed preferences accessor returned by getLvgSharedPrefs; it is null
        // until onCreate runs.
        lvgSharedPrefs = StoreBox.create(getApplicationContext(), LvgSharedPrefs.class);

        Lifecycle lifecycle = getLifecycle();
        // Registered on the lifecycle so these observers receive this activity's state changes
        // without manual removal.
        lifecycle.addObserver(new Sdk3GlobalErrorObserver(this));
        lifecycle.addObserver(new PhoneEventHelper());
    }

    protected void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    protected void toast(int resId) {
        toast(getString(resId));
    }

    protected Net getNet() {
        return LvgBaseApplication.getApp(this).getNet();
    }

    protected LvgLocationManager getLocationManager() {
        return LvgLocationManager.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set true here and false in onPause, so the flag tracks whether an activity of this type
        // is resumed.
        CommonSingleton.getInstance().setIsForeground(true);
        // Runs on every resume, so the wrong-version dialog reappears each time the user comes
        // back.
        checkWrongAppVersion();
        getActiveVoipCalls();
    }

    @Override
    protected void onPause() {
        CommonSingleton.getInstance().setIsForeground(false);
        super.onPause();
    }

    @CallSuper
    @Override
    protected void onStart() {
        // Registration here and removal in onStop limit event delivery to the started state.
        registerEventBus();
        super.onStart();
    }

    @CallSuper
    @Override
    protected void onStop() {
        super.onStop();
        unregisterEventBus();
    }

    @CallSuper
    @Override
    protected void onDestroy() {
        // The spinner is dismissed before the window goes away so the dialog is not left attached
        // to a destroyed activity.
        super.onDestroy();
        LvgLocationManager.getInstance().removeLocationUpdates();
        if (null != mDialog && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // A no-op when onStop already unregistered, because of the isRegistered guard.
        unregisterEventBus();
        mDialog = null;
    }

    private void registerEventBus() {
        // EventBus throws if the same subscriber registers twice, so registration happens only
        // after this check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Protected so subclasses can stop delivery early; the guard makes repeated calls harmless.
     */
    protected void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Hook run on each resume and before the incoming-call view is shown.
     */
    protected void getActiveVoipCalls() {
    }

    private void checkWrongAppVersion() {
        // The dialog appears only when the installed version name equals the stored one exactly; a
        // null stored name never matches.
        String wrongAppVersionName = CommonSingleton.getInstance().getWrongAppVersionName();
        // the installed version is marked as wrong
        if (LvgCommonUtils.getVersionName(this).equals(wrongAppVersionName)) {
            LvgDialogs.showWrongVersionProblemDialog(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(BUNDLE_HASH_CODE, hashCode);
        // Records whether the spinner is visible right now, which onCreate uses to decide whether
        // to show it again.
        outState.putBoolean(BUNDLE_IS_SPINNER_SHOWN, isSpinnerShowing());
        super.onSaveInstanceState(outState);
    }

    protected void showSpinnerDialog() {
        showSpinnerDialog(null);
    }

    /**
     * Replaces mDialog after dismissing a spinner that may already be showing.
     */
    protected void showSpinnerDialog(String message) {
        dismissSpinnerDialog();
        mDialog = new SpinnerDialog(this, message);

        // getWindow can be null; the transparent background leaves only the spinner content
        // visible.
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Neither back nor an outside touch closes it, so only dismissSpinnerDialog removes it.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    protected void dismissSpinnerDialog() {
        // Exceptions from dismiss are printed and swallowed so callers never fail while hiding the
        // spinner.
        try {
            if (null != mDialog && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected boolean isSpinnerShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAnotherEventAlert(EventAlert alert) {
        // Only the two spinner alert types are handled; every other type is ignored here.
        switch (alert.type) {
            case SPINNER_SHOW:
                showSpinnerDialog();
                break;
            case SPINNER_HIDE:
                dismissSpinnerDialog();
                break;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onNewNetEvent(NetEvent event) {

        // Sticky delivery hands over an event posted while the activity was stopped or being
        // recreated; a matching event is removed so it is consumed once, and non-matching events
        // stay for their own instance.
        if (TextUtils.equals(event.getMetaData().getHashCode(), hashCode)) {
            EventBus.getDefault().removeStickyEvent(event);
            onNewStickyNetEvent(event);
        }
    }
    /**
     * Method for override
     */
    public void processErrorBeforeMessage(EventAlert alert) {
    }

    /**
     * Hook that receives only NetEvents addressed to this instance's hash code.
     */
    protected void onNewStickyNetEvent(final NetEvent event) {
    }

    /**
     * Method for override
     */
    public void processErrorAfterMessage(EventAlert alert) {
        // A 401 clears the session and sends the user to the auth screen through start.
        if (alert.errorCode == 401) {
            start(this);
        }
    }

    public void start(AppCompatActivity client) {
        // The session is cleared before the auth screen launches, and the calling activity is
        // finished afterward.
        SessionPrefs.clear();
        StartAuthActivity.runWithoutFlags(client);
        client.finish();
    }

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }


    /**
     * Show progress dialog
     *
     * @param message progress dialog message
     */
    protected void showProgressDialog(String message) {

        // Any earlier progress dialog is closed first, so at most one is tracked in confDialog.
        dismissProgressDialog();

        confDialog = new ProgressDialog(this);
        confDialog.setCancelable(false);
        confDialog.setMessage(message);
        confDialog.setCanceledOnTouchOutside(false);
        confDialog.show();
    }

    /**
     * Dismiss progress dialog
     */
    protected void dismissProgressDialog() {
        // confDialog is cleared only when it was showing.
        if (confDialog != null && confDialog.isShowing()) {
            confDialog.dismiss();
            confDialog = null;
        }
    }

    public LvgSharedPrefs getLvgSharedPrefs() {
        return lvgSharedPrefs;
    }

    @SuppressLint("MissingPermission")
    protected void getClaimsAssignedToMe() {

        // Skips the request without internet or fine-location permission; that explicit check is
        // why the lint warning is suppressed.
        if(!CommonUtils.isHasInternetConnection() ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Chain: fetch settings and store them globally and per user (only for a non-zero user
        // id), then fetch tickets and keep those with assignedAt set, assigned to me and not
        // expired. Each kept ticket is saved locally with the assigned flag 1 and gets a geofence;
        // e.g. of three tickets, one unassigned and one expired, only the third is saved.
        Observable.fromCallable(new RxCallable.GetSettings()).flatMap(lvgSettings -> {
            CommonSingleton.getInstance().setServerSetting(lvgSettings);
            Users loggedInUser = Users.getCurrentUserLogin();
            if (null != loggedInUser && 0 != loggedInUser.getUserId()) {
                Settings.updateSetting("user", loggedInUser.getUserId(), lvgSettings);
            }
            return Observable.fromCallable(new RxCallable.GetTicketsRx());
        }).flatMap(claimList -> {
            List<Claims> claimsToMe = new ArrayList<>();
            if (claimList.size() != 0) {
                for (Ticket claim : claimList) {
                    if (claim.getAssignedAt() != null &&
                            claim.isAssignedToMe() &&
                            !claim.isAssignmentExpired()) {
                        Claims claimsTo = claim.toLocalModel(0);
                        claimsTo.setAssignedToMe(1);
                        claimsTo.save();
                        GeofenceManager.getInstance(LvgAbstractActivity.this)
                                .addGeofence(claimsTo);
                        claimsToMe.add(claimsTo);
                    }
                }
            }


            return Observable.fromCallable(new RxCallable<>(claimsToMe));
        }).doOnError(throwable -> {
            throwable.printStackTrace();

            if (throwable instanceof RetrofitError) {
                Rest.processUIError((RetrofitError) throwable, new NetMetaData(18, hashCode));
            } else {
                ErrorHandler.getInstance().setError(throwable, "Fatal error.");
            }

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(claims -> {
                }, throwable -> {
                    throwable.printStackTrace();
                    ErrorHandler.getInstance().setError(throwable, "Fatal error.");
                });
    }

    protected void checkPermissions(final AppCompatActivity mActivity) {
        // Stored in the static field so onRequestPermissionsResult can route the platform result
        // back to this request.
        permissionRequest = PermissionUtil.with()
                .request(Injection.injectPermissions())
                .onAnyDenied(strings -> onPermissionDenied(mActivity))
                .onAllGranted(() -> onPermissionGranted(mActivity))
                .ask(mActivity);
    }

    /**
     * This method will be called when all permissions requested are granted
     *
     * @param mActivity current activity to fetch context
     */
    protected void onPermissionGranted(AppCompatActivity mActivity) {
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {

        // Null until checkPermissions has been called on some instance.
        if (permissionRequest != null) {
            permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * This method will be called when any one of requested permission are denied
     *
     * @param mActivity current activity to fetch context
     */
    protected void onPermissionDenied(AppCompatActivity mActivity) {

        // The explanation dialog finishes the activity when it is closed.
        if(mActivity != null) {

            // explain the need for permissions
            LvgDialogs.showErrorAlert(mActivity,
                    "AppNeedsSomePermissionsForAWork",
                    "", getString(R.string.need_permissions), mActivity::finish);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventCallState(EventCallState event) {
        eventCallState(event);
    }

    protected void eventCallState(final EventCallState event) {

        // Call events are ignored unless the activity is resumed; onVOIPCallStateEvent is likewise
        // reached only in that state.
        Lifecycle.State currentState = getLifecycle().getCurrentState();

        if (Lifecycle.State.RESUMED == currentState) {
            // State 1 shows the incoming-call view unless VoipController reports call state 2;
            // states 3 and 4 both hide it and stop the ring; other values only go on to
            // onVOIPCallStateEvent.
            switch (event.state) {
                case 1:
                    if (2 != VoipController.getCallState()) {
                        getActiveVoipCalls();
                        showIncomingCallView();
                    }
                    break;
                case 3:
                    hideIncomingCallView();
                    VoipHelper.playIncomingCallSound(this, false);
                    break;
                case 4:
                    hideIncomingCallView();
                    VoipHelper.playIncomingCallSound(this, false);
                    break;
            }

            onVOIPCallStateEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkConnectivityChanged(NetworkConnectivityChangeEvent event) {
        networkConnectivityChanged(event);
    }

    protected void networkConnectivityChanged(NetworkConnectivityChangeEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVoipHeartBeatEvent(VoipHeartBeatEvent event) {
    }

    protected void onVOIPCallStateEvent(EventCallState event) {
    }

    protected void showIncomingCallView() {

        // The notification is posted only when a splash class is configured; REORDER_TO_FRONT
        // brings an existing instance forward.
        Class splashActivityClass = CommonSingleton.getInstance().getLvgConf().getSplashActivityClass();

        if(null != splashActivityClass) {
            Intent i = new Intent(getApplicationContext(), splashActivityClass);
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // Request code 112 with FLAG_UPDATE_CURRENT makes repeated calls update one
            // PendingIntent instead of adding new ones.
            NotificationByCmd.showIncomingCallFixedStateNotify(PendingIntent.getActivity(getApplicationContext(), 112, i, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        isCallManualDecline = false;
        VoipHelper.playIncomingCallSound(this, true);
        // Accepting hides the dialog, stops the ring and turns the speaker off, then opens the
        // call screen only with a network connection; without one it alerts and stops the call.
        // Declining marks the manual decline first.
        incomingCallFragment = LvgDialogs.showIncomingCall(this, new LvgDialogs.OnOkAndCancel() {
            @Override
            public void ok() {
                hideIncomingCallView();
                VoipHelper.playIncomingCallSound(LvgAbstractActivity.this, false);
                VoipController.setSpeakerOn(false);

                if (NetworkUtils.isNetworkConnection(getApplicationContext())) {
                    startIncomingCallActivity();
                } else {
                    LvgDialogs.showErrorAlert(LvgAbstractActivity.this, "error_alert_abstract_activity",
                            getString(R.string.alert),
                            getString(R.string.internet_connection_req), null);

                    hideIncomingCallView();
                    VoipHelper.playIncomingCallSound(LvgAbstractActivity.this, false);
                    VoipController.globalStop();
                }


            }

            @Override
            public void cancel() {
                isCallManualDecline = true;

                hideIncomingCallView();
                VoipHelper.playIncomingCallSound(LvgAbstractActivity.this, false);
                VoipController.incomingCallDecline();
            }
        });
    }

    protected void startIncomingCallActivity() {
        // Passes this activity's class to the call screen starter.
        LvgIncomingCallActivity.starter(this, getClass());
    }

    protected void hideIncomingCallView() {
        // Dismisses the dialog if one was shown, then cancels notifications through
        // Notification.cancelAll.
        if (incomingCallFragment != null) {
            incomingCallFragment.dismiss();
        }

        Notification.cancelAll();
    }
}
