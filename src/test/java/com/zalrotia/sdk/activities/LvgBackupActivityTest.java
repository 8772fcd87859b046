/*
 * Signs a customer in on the shared local server and opens claim 101. It then starts the backup
 * screen through LvgBackupActivity.start from a plain AppCompatActivity. The test taps start and
 * accepts the mobile data warning. It waits for backup file rows, runs the upload service the app
 * started, and reads the message of the dialog that replaces the warning.
 */
package com.zalrotia.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.rsig.ProvidersFirstApp;
import com.zalrotia.sdk.SignedInCustomer;
import com.zalrotia.sdk.db.model.BackupFiles;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.services.UploadOfflineFileService;
import com.zalrotia.sdk2.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The claim screen's backup button opens the backup screen; its start (on mobile data,
 * after the warning) copies the database and a report into backup files, the upload service puts
 * them into the audit bucket and the screen reports the backup complete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProvidersFirstApp.class)
public class LvgBackupActivityTest {

    /**
     * Once per class, before any test, so signIn can post to the address in the zalrotia.server
     * property.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        SignedInCustomer.startServer();
    }

    @Test
    public void theBackupIsUploadedAndReportedComplete() throws Exception {
        Claims claim = SignedInCustomer.signIn("bob.ray@example.com", 101);
        SignedInCustomer.openClaim(claim);
        AppCompatActivity claimScreen = Robolectric.setupActivity(AppCompatActivity.class);
        LvgBackupActivity.start(claimScreen, true);
        Intent started = shadowOf(claimScreen).getNextStartedActivity();
        ActivityController<LvgBackupActivity> controller = Robolectric.buildActivity(LvgBackupActivity.class, started).setup();
        ServiceController<UploadOfflineFileService> service = null;
        try {
            // Moves the upload job's last start back a second, so the start this tap causes is not
            // held back.
            SignedInCustomer.aSecondLater();
            controller.get().findViewById(R.id.btnStart).performClick();
            // Runs queued main-looper work so the warning dialog exists before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog mobileData = ShadowDialog.getLatestDialog();
            ((AlertDialog) mobileData).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The copy must have written backup rows before the upload service runs, or it would
            // have nothing to upload.
            SignedInCustomer.waitFor(() -> !BackupFiles.getBackupFiles().isEmpty());
            // Fails the test if the app has not started the upload service by now.
            service = SignedInCustomer.runStartedService(UploadOfflineFileService.class);

            // Compared by identity: any dialog other than the warning counts as the result.
            SignedInCustomer.waitFor(() -> ShadowDialog.getLatestDialog() != mobileData);
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals("Backup upload complete", message.getText().toString());
        } finally {
            // Still null when the test failed before the service was run.
            if (service != null) {
                service.destroy();
            }
            // In finally, so a failing test still destroys the screen.
            controller.pause().stop().destroy();
        }
    }
}
