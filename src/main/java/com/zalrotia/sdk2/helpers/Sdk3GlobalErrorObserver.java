/*
 * Turns alert events into actions on the activity the callback currently supplies. Certain codes
 * clear the session and open authentication, 426 shows a version dialog, and some self-service
 * auth errors are left to the screen itself. Remaining errors and infos go to the activity's error
 * hooks: four activity types take over completely, and the rest get a tagged error dialog whose OK
 * action looks up the activity again when pressed.
 */
package com.zalrotia.sdk2.helpers;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.constants.SDKVariants;
import com.zalrotia.sdk.error.GlobalErrorObserver;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.ActivitySearchScreen;
import com.zalrotia.sdk2.activities.LvgAbstractActivity;
import com.zalrotia.sdk2.activities.LvgAuthActivity;
import com.zalrotia.sdk2.activities.LvgBaseClaimDetailActivity;
import com.zalrotia.sdk2.activities.LvgBaseReportActivity;
import com.zalrotia.sdk2.activities.LvgDisclaimerActivity;
import com.zalrotia.sdk2.activities.LvgNewClaimActivity;
import com.zalrotia.sdk2.activities.LvgShareActivity;
import com.zalrotia.sdk2.activities.starters.StartAuthActivity;
import com.zalrotia.sdk2.utils.LvgAppTypeSettings;
import com.zalrotia.sdk2.utils.LvgCommonUtils;

import org.greenrobot.eventbus.EventBus;

import java.net.HttpURLConnection;

import restmodule.models.Session;

public class Sdk3GlobalErrorObserver extends GlobalErrorObserver {

    /**
     * Kept here as well as in the superclass; every handler and OK action reads the activity
     * through it when it runs.
     */
    private Callback callback;
    public Sdk3GlobalErrorObserver(Callback callbackLoad) {
        super(callbackLoad);
    this.callback = callbackLoad;
    }

        @Override
        public void onEventAlert(final EventAlert event) {
        // Without a live activity the event is ignored entirely.
        if (callback==null || callback.getActivity()==null) return;

        // In the self-service variant a 403 error clears the session and opens authentication;
        // nothing else is done.
        if (LvgAppTypeSettings.SDK_VARIANT == SDKVariants.SELFSERVICE) {
        if (event.type == EventAlert.Type.ERROR && event.errorCode == 403) {
        Session.clearSession(callback.getActivity());
        StartAuthActivity.run(callback.getActivity());
        return;
        }
        }

        AppCompatActivity activity = callback.getActivity();

        // The sticky event is removed only when its metadata hash matches this activity's hash, so
        // events aimed at other screens stay available.
        if (activity instanceof LvgAbstractActivity) {
        LvgAbstractActivity logoActivity = (LvgAbstractActivity) activity;
        logoActivity.processErrorBeforeMessage(event);
        if (event.metaData != null && TextUtils.equals(logoActivity.getHashCode(), event.metaData.getHashCode())) {
        EventBus.getDefault().removeStickyEvent(event);
        }
        }

        if (HttpURLConnection.HTTP_FORBIDDEN == event.errorCode) {
        if (activity instanceof LvgBaseClaimDetailActivity) {
        ((LvgBaseClaimDetailActivity) activity).processErrorBeforeMessage(event);
        }
        }

        // Self-service auth and search screens get no dialog and no further handling here for 400,
        // 401 and 422.
        if (LvgAppTypeSettings.SDK_VARIANT == SDKVariants.SELFSERVICE &&
        (event.errorCode == 401 || event.errorCode == 400 || event.errorCode == 422) &&
        (activity instanceof LvgAuthActivity || activity instanceof ActivitySearchScreen)) {
        return;
        }

        String title = "";
        String message = "";
        LvgDialogs.OnOk onOk = null;
        // 401 clears the session and makes OK open authentication; 422 blanks the title; 426
        // records the app version and shows the version dialog instead of an error message.
        switch (event.errorCode) {
        case 401:
        Session.clearSession(callback.getActivity());
        onOk = getUnauthorizedOk();
        break;
        case 422:
        event.title = "";
        break;
        case 426:
        CommonSingleton.getInstance().setWrongAppVersionName(LvgCommonUtils.getVersionName(activity));
        showVersionsAlertDialog(activity);
        return;//Don't show error message
        }


        // Only ERROR and INFO events reach the dialog logic; other types end here.
        switch (event.type) {
        case ERROR:
        case INFO:


        Log.e("Handle error by Sdk3GlobalErrorObserver. Error code " + event.errorCode + ", " + "message: " + event.message);

         /* Set message */
        if (event.title != null) {
        title = event.title;
        }

        // The event's own message wins; a connection error with no message gets the no-network
        // text, otherwise the message stays empty.
        if (event.message != null) {
        message = event.message;
        } else if (EventAlert.ErrorType.CONNECTION == event.errorType) {
        message = activity.getString(R.string.error_no_network);
        }

         /* Message listener */
        if (onOk == null) {
        onOk = 401 == event.errorCode ? getUnauthorizedOk() : getDefaultOnOk(event);
        }


        // First match wins: these four activity types handle the error themselves after the
        // message is built, and no dialog is shown for them.
        if (callback.getActivity() instanceof LvgBaseReportActivity) {
        ((LvgBaseReportActivity) callback.getActivity()).processErrorAfterMessage(event);
        return;
        }
        if (callback.getActivity() instanceof LvgShareActivity) {
        ((LvgShareActivity) callback.getActivity()).processErrorAfterMessage(event);
        return;
        }
        if (callback.getActivity() instanceof LvgNewClaimActivity) {
        ((LvgNewClaimActivity) callback.getActivity()).processErrorAfterMessage(event);
        return;
        }
        if (callback.getActivity() instanceof LvgBaseClaimDetailActivity) {
        ((LvgBaseClaimDetailActivity) callback.getActivity()).processErrorAfterMessage(event);
        return;
        }

        // For 500 the text is replaced with the claim-details failure message, with an empty
        // title, and a disclaimer screen gets its before-message hook.
        if (event.errorCode == 500) {
        if (callback.getActivity() instanceof LvgDisclaimerActivity) {
        ((LvgDisclaimerActivity) callback.getActivity()).processErrorBeforeMessage(event);
        }
        title = "";
        message = LvgApplication.toString(R.string.failed_to_get_claim_details);
        onOk = getDefaultOnOk(event);
        }

        String tag = "global_error_observer_sdk3";
        // Dismisses any earlier dialog with this tag, so a new error replaces the old one instead
        // of stacking.
        LvgDialogs.removeTag(tag);
        LvgDialogs.showErrorAlert(activity, tag, title, message, onOk);
        break;
        default:
        break;
        }
        }

        /**
         * Opens authentication when OK is pressed, provided an activity is still available at that
         * moment.
         */
        @Override
        protected LvgDialogs.OnOk getUnauthorizedOk() {
        return () -> {
        if (callback==null || callback.getActivity()==null) return;
        StartAuthActivity.run(callback.getActivity());
        };
        }

        /**
         * The activity is looked up when OK is pressed, not when the event arrived, and its
         * after-message hook receives the original event.
         */
        private LvgDialogs.OnOk getDefaultOnOk(final EventAlert event) {
        return () -> {
        if (callback==null || callback.getActivity()==null) return;
        if (callback.getActivity() instanceof LvgAbstractActivity) {
        LvgAbstractActivity releaseActivity = (LvgAbstractActivity) callback.getActivity();
        releaseActivity.processErrorAfterMessage(event);
        }

        if (callback.getActivity() instanceof LvgBaseClaimDetailActivity) {
        LvgAbstractActivity logoActivity = (LvgAbstractActivity) callback.getActivity();
        logoActivity.processErrorAfterMessage(event);
        }
        };
        }
        }
