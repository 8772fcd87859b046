/*
 * Drives LvgDialogs through a real AppCompatActivity under Robolectric. Dialogs are found again
 * through the activity's fragment manager by the tag they were shown under, and their AlertDialog
 * buttons are clicked directly. The main looper is idled after each click so that dismissal and
 * callbacks have run before anything is asserted. The checks cover the shared isDialogShow state,
 * the callbacks each button invokes, and removeTag letting a tag be shown anew.
 */
package com.zalrotia.sdk.activities.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Buttons call back OK or cancel; a tag that is on screen is not shown twice until removed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LvgDialogsTest {

    /**
     * Fragment commits are queued, so pending transactions are executed first; without that,
     * findFragmentByTag can return null right after a show call.
     */
    private static AlertDialog dialogOf(AppCompatActivity activity, String tag) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void buttonsCallBackAndTagsAreShownOnce() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        List<String> calls = new ArrayList<>();

        DialogFragment first = LvgDialogs.showErrorAlert(activity, "tag", "Title", "First", () -> calls.add("ok"));
        // A second show under a tag still on screen hands back the first fragment, so "Second" and
        // its null callback never reach the screen.
        assertSame(first, LvgDialogs.showErrorAlert(activity, "tag", "Title", "Second", null));
        assertTrue(LvgDialogs.isDialogShow());
        dialogOf(activity, "tag").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper, so the dismissal is done before
        // isDialogShow is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LvgDialogs.isDialogShow());

        LvgDialogs.showInternetProblemDialog(activity, "retry", new LvgDialogs.OnOkAndCancel() {
            @Override
            public void ok() {
                calls.add("retry");
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        });
        dialogOf(activity, "retry").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first alert's OK and the retry dialog's negative button added entries; the
        // retry dialog's ok() was never invoked.
        assertEquals(List.of("ok", "cancel"), calls);

        LvgDialogs.showErrorAlert(activity, "tag", "", "Old", null);
        LvgDialogs.removeTag("tag");
        DialogFragment replaced = LvgDialogs.showErrorAlert(activity, "tag", "", "New", null);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertSame(replaced, activity.getSupportFragmentManager().findFragmentByTag("tag"));
    }
}
