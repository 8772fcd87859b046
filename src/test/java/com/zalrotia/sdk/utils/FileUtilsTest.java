/*
 * Checks FileUtils against real storage under Robolectric: the three storage folders, the naming
 * of imported files, extension parsing, deletion limited to the app's own files, and MD5
 * checksums. The TemporaryFolder rule supplies files that lie outside the app's folders and
 * removes them after each test.
 */
package com.zalrotia.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrotia.sdk.LvgApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Capture, backup and audit write into their own folders; imported files must not clobber each
 * other; cleanup deletes only the app's own files; the upload checksum is the file's MD5.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LvgApplication.class)
public class FileUtilsTest {

    /**
     * Files made here count as foreign to deleteFileIfOur, because they sit outside the app's
     * storage folders.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void storageFoldersExistAreWritableAndApart() {
        File media = FileUtils.getMediaStorageDir();
        File backup = FileUtils.getBackUpStorageDir();
        File audit = FileUtils.getAuditStorageDir();
        for (File dir : new File[]{media, backup, audit}) {
            // The folder path is the assertion message, so a failure names the folder that is
            // missing or read-only.
            assertTrue(dir.getPath(), dir.isDirectory() && dir.canWrite());
        }
        // Backup and audit are each compared only with media; nothing here checks that backup and
        // audit differ from each other.
        assertNotEquals(media, backup);
        assertNotEquals(media, audit);
    }

    @Test
    public void importedFilesKeepTheirNameWithoutClobberingAndOnlyOursAreDeleted() throws Exception {
        // The name and the extension are joined with a dot, so "plan" and "pdf" give "plan.pdf".
        File first = FileUtils.makeFileWithName("plan", "pdf");
        assertEquals("plan.pdf", first.getName());
        // Writing a byte puts the first file on disk, so the second call for the same name has to
        // choose a different file instead of reusing it.
        Files.write(first.toPath(), new byte[]{1});
        File second = FileUtils.makeFileWithName("plan.pdf", "pdf");
        assertNotEquals(first, second);
        assertEquals("pdf", FileUtils.getExtensionByPath(second.getPath()));
        // A dot in a directory name is not an extension: "a.b/photo" has none and gives null.
        assertNull(FileUtils.getExtensionByPath("a.b/photo"));
        // The query string after "?" is dropped, so "view.jpg?t=abc" gives "jpg".
        assertEquals("jpg", FileUtils.getExtensionByPath("host/api/content/6/view.jpg?t=abc"));

        File foreign = folder.newFile("gallery.jpg");
        FileUtils.deleteFileIfOur(foreign.getPath());
        assertTrue(foreign.exists());
        FileUtils.deleteFileIfOur(first.getPath());
        assertFalse(first.exists());
    }

    @Test
    public void checksumIsTheMd5OfTheContent() throws Exception {
        File file = folder.newFile("note.txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.getMD5(file.getPath()));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.getMD5Hash("abc"));
        // A missing file gives null instead of an exception.
        assertNull(FileUtils.getMD5(new File(folder.getRoot(), "gone").getPath()));
    }
}
