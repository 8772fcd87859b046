/*
 * Shows the SDK's alert dialogs as fragments and keeps a static map from each tag to the fragment
 * added under it, so a second request for a tag that is still registered returns the first dialog
 * instead of stacking a new one. Each public method builds an AlertFragment from strings or string
 * resources plus its callbacks, then hands it to show, which registers it and adds it to the
 * activity. The fragment unregisters itself when it is dismissed or destroyed, and removeTag
 * dismisses one from outside. The map is shared by all activities and is also touched from
 * fragment callbacks on the main thread.
 */
package com.zalrotia.sdk.activities.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

import com.zalrotia.sdk2.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's alert dialogs. Each is a DialogFragment added under its tag; while one is on screen,
 * another with the same tag is not added (removeTag takes the shown one away first).
 */
public class LvgDialogs {

    /**
     * Callback for a dialog with one button; with a null callback OK only closes the dialog.
     */
    public interface OnOk {
        void ok();
    }

    /**
     * Callback for a two-button dialog: ok runs on the positive button and cancel on the negative
     * one. If a fragment has both this and an OnOk, this one is called for OK.
     */
    public interface OnOkAndCancel {
        void ok();

        void cancel();
    }

    /**
     * Filled by show and emptied by removeTag and by the fragment's own onDismiss and onDestroy.
     * Because it is static, a tag stays taken across activities until its dialog goes away.
     */
    private static final Map<String, AlertFragment> shownDialogs = new HashMap<>();

    /**
     * True from the moment show registers a dialog, which is before its fragment transaction has
     * run and the dialog is on screen.
     */
    public static boolean isDialogShow() {
        return !shownDialogs.isEmpty();
    }

    /**
     * Unregisters first and then dismisses, so the fragment's onDismiss finds nothing left to
     * remove; an unknown tag does nothing.
     */
    public static void removeTag(String tag) {
        AlertFragment fragment = shownDialogs.remove(tag);
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * One OK button with the system's text and no cancel button; with a null onOk the button only
     * closes the dialog. Returns the dialog already registered under the tag, if any, or null when
     * the activity is null or finishing.
     */
    public static DialogFragment showErrorAlert(AppCompatActivity activity, String tag, String title, String message, OnOk onOk) {
        return show(activity, tag, AlertFragment.create(title, message, activity.getString(android.R.string.ok), null).setOnOk(onOk));
    }

    /**
     * Two buttons with the given texts. Both buttons close the dialog after running their
     * callback.
     */
    public static DialogFragment showErrorAlert(AppCompatActivity activity, String tag, String title, String message, int okText, int cancelText, OnOkAndCancel onOkAndCancel) {
        return show(activity, tag, AlertFragment.create(title, message, activity.getString(okText), activity.getString(cancelText)).setOnOkAndCancel(onOkAndCancel));
    }

    /**
     * The resources are turned into strings here, before the string overload builds the dialog.
     */
    public static DialogFragment showErrorAlert(AppCompatActivity activity, String tag, int title, int message, int okText, int cancelText, OnOkAndCancel onOkAndCancel) {
        return showErrorAlert(activity, tag, activity.getString(title), activity.getString(message), okText, cancelText, onOkAndCancel);
    }

    /**
     * With a null title the dialog is shown without a title area.
     */
    public static void showAlertWithoutTitle(AppCompatActivity activity, String tag, String message, OnOk onOk) {
        showErrorAlert(activity, tag, null, message, onOk);
    }

    /**
     * The dismiss listener runs however the dialog goes away, after OK's callback when OK closes it.
     */
    public static void showAlertWithDissmiss(AppCompatActivity activity, String tag, String title, String message, OnOk onOk, DialogInterface.OnDismissListener onDismiss) {
        // The listener is set on the new fragment only. If a dialog with this tag is already
        // registered, show keeps that one, and this fragment and its listener are dropped.
        AlertFragment fragment = AlertFragment.create(title, message, activity.getString(android.R.string.ok), null).setOnOk(onOk);
        fragment.dismissListener = onDismiss;
        show(activity, tag, fragment);
    }

    /**
     * The fixed tag keeps a second success dialog from stacking on top of one that is still open.
     */
    public static void showSuccessfulDialog(AppCompatActivity activity, String title, String message, OnOk onOk) {
        showErrorAlert(activity, "SuccessfulDialog", title, message, onOk);
    }

    public static void showChangePasswordRequiredDialog(AppCompatActivity activity, String title, String message, OnOk onOk) {
        showErrorAlert(activity, "ChangePasswordRequiredDialog", title, message, onOk);
    }

    /**
     * OK is the acceptance of the claim's anti-fraud statement.
     */
    public static void showAntiFraudMessage(AppCompatActivity activity, String message, OnOk onOk) {
        // There is no cancel button and the dialog cannot be closed with back, so the agree button
        // is the only way out.
        show(activity, "AntiFraudMessage", AlertFragment.create(activity.getString(R.string.lvg_dialog_anti_fraud_title), message,
                activity.getString(R.string.lvg_dialog_agree), null).setOnOk(onOk));
    }

    public static void showClosedClaimAlert(AppCompatActivity activity, String ticketName, String organizationName, OnOk onOk) {
        // The ticket name and organisation name fill the message's placeholders in that order.
        showErrorAlert(activity, "ClosedClaimAlert", null,
                activity.getString(R.string.lvg_dialog_closed_claim, ticketName, organizationName), onOk);
    }

    /**
     * OK switches the signed-in account to the one the link is for, cancel keeps the current one.
     */
    public static void changeSessionDialog(AppCompatActivity activity, OnOkAndCancel onOkAndCancel, String currentEmail, String newEmail) {
        show(activity, "ChangeSessionDialog", AlertFragment.create(activity.getString(R.string.lvg_dialog_change_session_title),
                activity.getString(R.string.lvg_dialog_change_session, currentEmail, newEmail),
                activity.getString(R.string.lvg_dialog_continue), activity.getString(android.R.string.cancel)).setOnOkAndCancel(onOkAndCancel));
    }

    /**
     * Answer maps to ok and decline to cancel. The returned fragment is this one or the dialog
     * already registered under the same tag.
     */
    public static DialogFragment showIncomingCall(AppCompatActivity activity, OnOkAndCancel onOkAndCancel) {
        return show(activity, "IncomingCallDialog", AlertFragment.create(activity.getString(R.string.lvg_dialog_incoming_call_title),
                activity.getString(R.string.lvg_dialog_incoming_call), activity.getString(R.string.lvg_dialog_answer),
                activity.getString(R.string.lvg_dialog_decline)).setOnOkAndCancel(onOkAndCancel));
    }

    public static void showInternetProblemDialog(AppCompatActivity activity, OnOk onOk) {
        showErrorAlert(activity, "InternetProblemDialog", activity.getString(R.string.lvg_dialog_internet_problem_title),
                activity.getString(R.string.lvg_dialog_internet_problem), onOk);
    }

    /**
     * OK retries, cancel gives up.
     */
    public static void showInternetProblemDialog(AppCompatActivity activity, String tag, OnOkAndCancel onOkAndCancel) {
        // The default button texts are try again and the system cancel.
        showInternetProblemDialog(activity, tag, R.string.lvg_dialog_try_again, android.R.string.cancel, onOkAndCancel);
    }

    public static void showInternetProblemDialog(AppCompatActivity activity, String tag, int okText, int cancelText, OnOkAndCancel onOkAndCancel) {
        showErrorAlert(activity, tag, R.string.lvg_dialog_internet_problem_title, R.string.lvg_dialog_internet_problem, okText, cancelText, onOkAndCancel);
    }

    /**
     * OK switches to offline mode; either answer keeps the work on the device.
     */
    public static void showOfflineDialog(AppCompatActivity activity, String tag, OnOkAndCancel onOkAndCancel) {
        showErrorAlert(activity, tag, R.string.lvg_dialog_internet_problem_title, R.string.lvg_dialog_offline,
                R.string.lvg_dialog_switch_offline, R.string.lvg_dialog_not_now, onOkAndCancel);
    }

    /**
     * OK opens the location settings unless the caller handles it.
     */
    public static void showEnableGPSDialog(AppCompatActivity activity, String tag, OnOkAndCancel onOkAndCancel) {
        // Without a caller's callback, OK opens the system location settings from this activity
        // and cancel only closes the dialog.
        if (onOkAndCancel == null) {
            onOkAndCancel = new OnOkAndCancel() {
                @Override
                public void ok() {
                    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }

                @Override
                public void cancel() {
                }
            };
        }
        showErrorAlert(activity, tag, R.string.lvg_dialog_gps_title, R.string.lvg_dialog_gps,
                R.string.lvg_dialog_settings, android.R.string.cancel, onOkAndCancel);
    }

    /**
     * OK starts a new session and drops the unfinished one, cancel continues it.
     */
    public static void showResumeDemonstration(AppCompatActivity activity, String tag, OnOkAndCancel onOkAndCancel) {
        showErrorAlert(activity, tag, null, activity.getString(R.string.lvg_dialog_resume_demonstration),
                R.string.lvg_dialog_start_new, R.string.lvg_dialog_continue, onOkAndCancel);
    }

    /**
     * OK resumes the interrupted recording, cancel ends it.
     */
    public static void showResumeRecordingDialog(AppCompatActivity activity, String tag, OnOkAndCancel onOkAndCancel) {
        showErrorAlert(activity, tag, null, activity.getString(R.string.lvg_dialog_resume_recording),
                R.string.lvg_dialog_resume, R.string.lvg_dialog_stop, onOkAndCancel);
    }

    /**
     * OK resumes the interrupted stream, cancel ends it.
     */
    public static void showResumeStreamDialog(AppCompatActivity activity, String tag, OnOkAndCancel onOkAndCancel) {
        showErrorAlert(activity, tag, null, activity.getString(R.string.lvg_dialog_resume_stream),
                R.string.lvg_dialog_resume, R.string.lvg_dialog_stop, onOkAndCancel);
    }

    public static void showSyncedFilesAlert(AppCompatActivity activity, String tag, OnOk onOk) {
        showErrorAlert(activity, tag, null, activity.getString(R.string.lvg_dialog_synced_files), onOk);
    }

    public static void showNoGooglePlayServicesAlert(AppCompatActivity activity) {
        // No callback is given, so OK only closes the dialog.
        showErrorAlert(activity, "NoGooglePlayServicesAlert", null, activity.getString(R.string.lvg_dialog_no_play_services), null);
    }

    /**
     * The video screen has nothing else to show, so OK closes it.
     */
    public static void showVideoError(AppCompatActivity activity) {
        // The method reference is bound to this activity when the dialog is built, so OK finishes
        // the screen that showed it.
        showErrorAlert(activity, "VideoError", null, activity.getString(R.string.lvg_dialog_video_error), activity::finish);
    }

    /**
     * OK opens the app's store page.
     */
    public static void showWrongVersionProblemDialog(AppCompatActivity activity) {
        show(activity, "WrongVersionProblemDialog", AlertFragment.create(activity.getString(R.string.lvg_dialog_wrong_version_title),
                activity.getString(R.string.lvg_dialog_wrong_version), activity.getString(R.string.lvg_dialog_update), null).setOnOk(() -> {
            try {
                // The store app's link scheme is tried first.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                // No app handles that scheme, so the store's web page is opened instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            }
        }));
    }

    public static void showArError(AppCompatActivity activity, String message, OnOk onOk) {
        showErrorAlert(activity, "ArError", activity.getString(R.string.lvg_dialog_ar_title), message, onOk);
    }

    public static void showArError(AppCompatActivity activity, String title, String message, String okText, String cancelText, OnOkAndCancel onOkAndCancel) {
        show(activity, "ArError", AlertFragment.create(title, message, okText, cancelText).setOnOkAndCancel(onOkAndCancel));
    }

    public static void showBackupDialog(AppCompatActivity activity, String tag, int title, int message, int okText, int cancelText, OnOkAndCancel onOkAndCancel) {
        showErrorAlert(activity, tag, title, message, okText, cancelText, onOkAndCancel);
    }

    /**
     * A list of the given items; the listener gets the index of the tapped one. Back closes it.
     */
    public static void showChooseMediaSourceDialog(AppCompatActivity activity, String title, List<String> items, DialogInterface.OnClickListener onItem) {
        // No message and no buttons, so onCreateDialog builds a plain list.
        AlertFragment fragment = AlertFragment.create(title, null, null, null);
        // The arguments are read only in onCreateDialog, so items added after create still reach
        // the dialog. items must not be null here.
        fragment.getArguments().putStringArray(AlertFragment.ITEMS, items.toArray(new String[0]));
        fragment.onItem = onItem;
        // This overrides create's non-cancelable default, so back closes the list.
        fragment.setCancelable(true);
        show(activity, "ChooseMediaSourceDialog", fragment);
    }

    private static DialogFragment show(AppCompatActivity activity, String tag, AlertFragment fragment) {
        // Nothing is added for a missing or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // The dialog already registered under the tag is returned as it is; the fragment passed in
        // is never added and its callbacks never run.
        AlertFragment shown = shownDialogs.get(tag);
        if (shown != null) {
            return shown;
        }
        // The tag is registered before the commit, so a call made before the transaction runs
        // still finds it taken.
        shownDialogs.put(tag, fragment);
        // commitAllowingStateLoss does not throw after the activity has saved its state; a dialog
        // added then can be lost when the activity is restored.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        return fragment;
    }

    /**
     * The texts live in the arguments; the callbacks do not outlive the activity, so a dialog that
     * is restored after a configuration change only closes.
     */
    public static class AlertFragment extends AppCompatDialogFragment {
        /**
         * Bundle keys. The texts kept under them survive recreation with the arguments, while the
         * callback fields below do not.
         */
        private static final String TITLE = "title";
        private static final String MESSAGE = "message";
        private static final String OK_TEXT = "ok";
        private static final String CANCEL_TEXT = "cancel";
        private static final String ITEMS = "items";

        /**
         * Set only through the static builders before show; they are not saved, so they are null
         * in a fragment restored by the system.
         */
        private OnOk onOk;
        private OnOkAndCancel onOkAndCancel;
        private DialogInterface.OnClickListener onItem;
        private DialogInterface.OnDismissListener dismissListener;

        /**
         * A null okText or cancelText leaves that button out of the dialog.
         */
        static AlertFragment create(String title, String message, String okText, String cancelText) {
            AlertFragment fragment = new AlertFragment();
            Bundle args = new Bundle();
            args.putString(TITLE, title);
            args.putString(MESSAGE, message);
            args.putString(OK_TEXT, okText);
            args.putString(CANCEL_TEXT, cancelText);
            fragment.setArguments(args);
            // Only a list can be closed with back; the others wait for their buttons.
            fragment.setCancelable(false);
            return fragment;
        }

        /**
         * Returns this so the builders can chain it onto create.
         */
        AlertFragment setOnOk(OnOk onOk) {
            this.onOk = onOk;
            return this;
        }

        AlertFragment setOnOkAndCancel(OnOkAndCancel onOkAndCancel) {
            this.onOkAndCancel = onOkAndCancel;
            return this;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Always set, because each fragment here is made by create.
            Bundle args = requireArguments();
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                    .setTitle(args.getString(TITLE))
                    .setMessage(args.getString(MESSAGE));
            // Only the media chooser stores items. Tapping one passes its index to onItem and
            // closes the list.
            String[] items = args.getStringArray(ITEMS);
            if (items != null) {
                builder.setItems(items, (dialog, which) -> {
                    if (onItem != null) {
                        onItem.onClick(dialog, which);
                    }
                });
            }
            if (args.getString(OK_TEXT) != null) {
                // onOkAndCancel is called in preference to onOk. With neither set, the button only
                // closes the dialog, since AlertDialog buttons dismiss after their click.
                builder.setPositiveButton(args.getString(OK_TEXT), (dialog, which) -> {
                    if (onOkAndCancel != null) {
                        onOkAndCancel.ok();
                    } else if (onOk != null) {
                        onOk.ok();
                    }
                });
            }
            if (args.getString(CANCEL_TEXT) != null) {
                // OnOk has no cancel method, so a cancel button on a dialog with only an OnOk just
                // closes it.
                builder.setNegativeButton(args.getString(CANCEL_TEXT), (dialog, which) -> {
                    if (onOkAndCancel != null) {
                        onOkAndCancel.cancel();
                    }
                });
            }
            return builder.create();
        }

        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            super.onDismiss(dialog);
            // Removing by value finds the entry whatever its tag. This runs before the listener,
            // so the listener can show a new dialog under the same tag.
            shownDialogs.values().remove(this);
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // This covers a fragment destroyed without being dismissed, for example when its
            // activity goes away, so its tag does not stay taken. After a dismiss it finds nothing
            // to remove.
            shownDialogs.values().remove(this);
        }
    }
}
