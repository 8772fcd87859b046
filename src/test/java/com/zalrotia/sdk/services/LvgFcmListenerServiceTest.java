/*
 * Sends FCM data messages to LvgFcmListenerService, one command per message, and checks each
 * command's effect. The checks read UploadFiles and Claims records, the result of Email.sendError,
 * SignedInCustomer's outbox and the next activity started on the application. Commands that finish
 * in the background are polled with SignedInCustomer.waitFor. The server is started once for the
 * whole class.
 */
package com.zalrotia.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.zalrotia.rsig.ProvidersFirstApp;
import com.zalrotia.sdk.SignedInCustomer;
import com.zalrotia.sdk.activities.LvgBackupActivity;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import restmodule.models.Email;

/**
 * The push commands, each delivered to the app's messaging service as FCM delivers it;
 * the report mail that send_logs queues reaches the local server's mail server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProvidersFirstApp.class)
public class LvgFcmListenerServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test in the class.
        SignedInCustomer.startServer();
    }

    /**
     * Each message gets its own service, built, created and destroyed, so every command passes
     * through the full service lifecycle.
     */
    private static void push(String key, String value) {
        ServiceController<LvgFcmListenerService> service = Robolectric.buildService(LvgFcmListenerService.class).create();
        service.get().onMessageReceived(new RemoteMessage.Builder("rsig@fcm.googleapis.com").addData(key, value).build());
        service.destroy();
    }

    /**
     * Saving gives the record an id, which the change tests compare against.
     */
    private static UploadFiles uploadingFile(int ticketId) {
        UploadFiles file = new UploadFiles();
        file.setClaimId(ticketId);
        file.save();
        return file;
    }

    /**
     * The tests read true as mailed and false as held back by a block.
     */
    private static boolean errorMailed(UploadFiles file) {
        return Email.sendError(Email.FAILURE, "upload", file, null);
    }

    @Test
    public void blockCommandsHoldBackTheErrorMailsOfTheirClaims() {
        UploadFiles claim101 = uploadingFile(101);
        UploadFiles claim102 = uploadingFile(102);

        // The value is a JSON array of claim ids, so only 101 is blocked and 102 still mails.
        push("block_claims", "[101]");
        assertFalse(errorMailed(claim101));
        assertTrue(errorMailed(claim102));
        // This lifts the claim block, so claim 101 mails again.
        push("unblock_claims", "1");
        assertTrue(errorMailed(claim101));

        // a block time holds back every claim's mails until it passes
        push("block_time", "2099-01-01 00:00:00");
        // A block time in the future holds back claim 102 too; the past time on the next push
        // lifts it.
        assertFalse(errorMailed(claim102));
        push("block_time", "2000-01-01 00:00:00");
        assertTrue(errorMailed(claim102));
    }

    @Test
    public void changeCommandsMoveFilesToTheNewClaimToBeUploadedAgain() throws Exception {
        UploadFiles file = uploadingFile(101);
        file.setOffset(4096L);
        file.save();

        // A JSON object maps the old claim id 101 to the new id 104.
        push("change_claim", "{\"101\": 104}");
        UploadFiles[] moved = new UploadFiles[1];
        // The move is asynchronous. The lambda stores the first record it finds in moved[0], so
        // later polls stop at the null check.
        SignedInCustomer.waitFor(() -> moved[0] != null
                || (moved[0] = UploadFiles.getClaimById(104).stream().findFirst().orElse(null)) != null);
        assertEquals(file.getId(), moved[0].getId());
        assertEquals(-3, moved[0].getStatus());
        // The offset of 4096 is reset to 0, so the file is sent again from its first byte.
        assertEquals(0L, moved[0].getOffset());
        // the claim the server moved them to, kept until it syncs
        assertNotNull(Claims.getClaimById(104));

        // change_files moves only the files it lists
        UploadFiles other = uploadingFile(101);
        // The object maps the new claim 105 to a list of file ids; other is not listed and keeps
        // claim 101.
        push("change_files", "{\"105\": [" + file.getId() + "]}");
        SignedInCustomer.waitFor(() -> !UploadFiles.getClaimById(105).isEmpty());
        assertEquals(file.getId(), UploadFiles.getClaimById(105).get(0).getId());
        assertEquals(101, UploadFiles.getUploadFilesById(other.getId()).getClaimId());
    }

    @Test
    public void sendLogsMailsTheLogsAndTheDatabase() throws Exception {
        push("send_logs", "1");
        // Passes once any outbox line contains the expected attachment list.
        SignedInCustomer.waitFor(() -> SignedInCustomer.outbox().stream()
                .anyMatch(line -> line.contains("(Android)\", attachments: [database_copy.db, logs.zip]")));
    }

    @Test
    public void openBackupOpensTheBackupScreen() {
        push("open_backup", "1");
        // Robolectric records activities started on the application; this takes the one
        // open_backup started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LvgBackupActivity.class.getName(), started.getComponent().getClassName());
    }
}
