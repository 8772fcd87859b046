/*
 * Shows and hides the soft keyboard through the system InputMethodManager, mostly for the view
 * that currently has focus in an activity.
 */
package com.zalrotia.sdk2.utils;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

public class KeyboardUtils {

    /**
     * Returns false without doing anything when there is no activity or no focused view; otherwise
     * it asks for the keyboard with SHOW_IMPLICIT and returns true.
     */
    public static boolean showKeyboard(AppCompatActivity activity) {
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager imm = getInputMethodManager(activity);
            imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
            return true;
        }
        return false;
    }

    public static boolean isKeyboardVisible(Context context) {
        // Reports InputMethodManager.isActive(), which the hide path below uses as its visibility
        // test.
        return getInputMethodManager(context).isActive();
    }

    public static void hideKeyboardIfShown(AppCompatActivity activity) {
        if (isKeyboardVisible(activity)) {
            hideKeyboard(activity);
        }
    }

    /**
     * The activity and its window must not be null; a missing focused view is handled by the View
     * overload.
     */
    public static void hideKeyboard(AppCompatActivity activity) {
        View view = activity.getWindow().getCurrentFocus();
        hideKeyboard(view);
    }

    /**
     * A null view is ignored; otherwise the keyboard is hidden for that view's window token.
     */
    public static void hideKeyboard(View view) {
        if (view != null) {
            Context context = view.getContext();
            InputMethodManager imm = getInputMethodManager(context);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Waits 350 ms on a Handler bound to the calling thread's looper, then forces the keyboard up
     * for whatever view has focus at that moment.
     */
    public static void showKeyboardWithDelay(AppCompatActivity activity) {
        new Handler().postDelayed(() -> {
            InputMethodManager imm = getInputMethodManager(activity);
            imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
        }, 350);
    }

    private static InputMethodManager getInputMethodManager(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        return inputMethodManager;
    }
}
