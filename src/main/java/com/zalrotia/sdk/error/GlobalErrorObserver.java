/*
 * Turns EventAlert events posted on the EventBus into error dialogs on the activity that the
 * callback supplies. The observer is subscribed only between ON_START and ON_STOP of the lifecycle
 * it watches, and it handles events on the main thread. Status 401 clears the stored session, and
 * confirming its dialog opens authentication. Status 426 shows the wrong-version dialog and stops.
 * Status 500 with no custom dialog replaces the text and passes the event to the activity after
 * OK. A CustomDialog, when set, receives the title, message and listener instead of the default
 * alert.
 */
package com.zalrotia.sdk.error;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.LvgDeepLinkActivity;
import com.zalrotia.sdk.activities.LvgStreamActivityPRO;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.dummy.StartAuthActivity;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.LvgAbstractActivity;
import com.zalrotia.sdk2.activities.LvgDisclaimerActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.Session;

public class GlobalErrorObserver implements LifecycleObserver {
    /**
     * When set, handles every ERROR alert, and the 500-specific rewrite below is then skipped.
     */
    private CustomDialog customDialog;
    private GlobalErrorObserver.Callback callback;

    public void setCustomDialog(CustomDialog customDialog) {
        this.customDialog = customDialog;
    }

    public GlobalErrorObserver(GlobalErrorObserver.Callback callback) {
        this.callback = callback;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onStart() {
        // EventBus throws if the same subscriber registers twice, so this check guards against a
        // repeated ON_START.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventAlert(EventAlert eventAlert) {
        // Every dialog needs an activity, so the alert is dropped when none is available.
        if (callback == null || callback.getActivity() == null) return;

        AppCompatActivity activity = callback.getActivity();

        // 401 clears the session and falls through to show the error dialog; 426 returns before
        // any ERROR handling, so its own message is never shown.
        switch (eventAlert.errorCode) {
            case 401:
                Session.clearSession(callback.getActivity());
                break;
            case 426:
                showVersionsAlertDialog(callback.getActivity());
                return;
        }

        // Only ERROR alerts produce a dialog; other types end after the status handling above.
        switch (eventAlert.type) {
            case ERROR:
                String message = "";
                String title = "";

                LvgDialogs.OnOk okListener = null;

                Log.e("Handle error by GlobalErrorObserver. Error code " + eventAlert.errorCode + ", message: " + eventAlert.message);


                if (eventAlert.title != null) {
                    title = eventAlert.title;
                }

                // A missing message stays empty unless the error is a connection failure, which
                // gets the no-network string.
                if (eventAlert.message != null) {
                    message = eventAlert.message;
                } else {
                    if (EventAlert.ErrorType.CONNECTION == eventAlert.errorType) {
                        message = activity.getString(R.string.error_no_network);
                    }
                }

                if (401 == eventAlert.errorCode) {
                    okListener = getUnauthorizedOk();
                }

                if (customDialog == null) {
                    // The disclaimer activity gets the event before the dialog appears, and the
                    // other activity types get it only after the user presses OK.
                    if (eventAlert.errorCode == 500) {
                        if (callback.getActivity() instanceof LvgDisclaimerActivity) {
                            ((LvgDisclaimerActivity) callback.getActivity()).processErrorBeforeMessage(eventAlert);
                        }
                        // The title is cleared and any server text is replaced, so every 500 shows
                        // the same claim-details message.
                        title = "";
                        message = LvgApplication.toString(R.string.failed_to_get_claim_details);
                        okListener = getAfterMessageOk(callback.getActivity(), eventAlert);
                    }
                    LvgDialogs.showErrorAlert(activity, "global_error_alert", title, message, okListener);
                } else {
                    customDialog.dialog(eventAlert, title, message, okListener);
                }
                break;
        }
    }

    /**
     * At click time, callback.getActivity() is tested against each type and the first match wins;
     * the activity argument is only checked for null.
     */
    private LvgDialogs.OnOk getAfterMessageOk(final AppCompatActivity activity, final EventAlert event) {
        return new LvgDialogs.OnOk() {
            @Override
            public void ok() {
                if (activity != null) {
                    if (callback.getActivity() instanceof LvgDisclaimerActivity) {
                        ((LvgDisclaimerActivity) callback.getActivity()).processErrorAfterMessage(event);
                    } else if(callback.getActivity() instanceof LvgStreamActivityPRO) {
                        ((LvgStreamActivityPRO) callback.getActivity()).processErrorAfterMessage(event);
                    } else if(callback.getActivity() instanceof LvgAbstractActivity) {
                        ((LvgAbstractActivity) callback.getActivity()).processErrorAfterMessage(event);
                    } else if(callback.getActivity() instanceof LvgDeepLinkActivity) {
                        ((LvgDeepLinkActivity) callback.getActivity()).processErrorAfterMessage(event);
                    }
                }
            }
        };
    }

    /**
     * Protected, so a subclass can supply a different OK action for 401 errors.
     */
    protected LvgDialogs.OnOk getUnauthorizedOk() {
        return new LvgDialogs.OnOk() {
            @Override
            public void ok() {
                if (null != callback && null != callback.getActivity()) {
                    StartAuthActivity.startNewTask(callback.getActivity());
                }
            }
        };
    }

    public static void showVersionsAlertDialog(AppCompatActivity activity) {
        LvgDialogs.showWrongVersionProblemDialog(activity);
    }

    /**
     * Asked for the activity at each use, so the observer holds no activity reference of its own.
     */
    public interface Callback {
        AppCompatActivity getActivity();
    }

    /**
     * Receives the already resolved title, message and OK listener, including the 401 listener.
     */
    public interface CustomDialog {
        void dialog(EventAlert eventAlert, String title, String message, LvgDialogs.OnOk okListener);
    }
}
