package com.zalrotia.sdk.db.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Audit files are recorded as they are written and listed for the uploader, which deletes each
 * record once its file is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuditFilesTest {

    @Before
    public void openDatabase() {
        // As DBConfiguration.init() registers it; DBConfiguration joins the build with the SDK.
        ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .addModelClass(AuditFiles.class)
                .setDatabaseName("zalrotia_lite_3.db")
                .setDatabaseVersion(71)
                .create(), false);
    }

    @After
    public void closeDatabase() {
        // Closes what openDatabase opened, so the next test's initialize starts again rather than
        // reusing this connection.
        ActiveAndroid.dispose();
    }

    @Test
    public void recordedFilesAreListedFromTheDatabaseUntilDeleted() {
        AuditFiles first = AuditFiles.add("/audit/event_1.json", "event");
        AuditFiles.add("/audit/crash_1.json", "crash");

        // read back from the database file, not from the objects just made
        ActiveAndroid.clearCache();
        List<AuditFiles> files = AuditFiles.getAuditFiles();
        assertEquals(2, files.size());
        // Records are listed in the order they were added: the first added comes first.
        assertEquals(first.getId(), files.get(0).getId());
        assertEquals("/audit/event_1.json", files.get(0).getAuditFilePath());
        assertEquals("crash", files.get(1).getAuditFileType());

        // Deleting the record is what the uploader does once the file is sent, and the next
        // listing no longer has it.
        files.get(0).delete();
        List<AuditFiles> left = AuditFiles.getAuditFiles();
        assertEquals(1, left.size());
        assertEquals("/audit/crash_1.json", left.get(0).getAuditFilePath());
    }
}
