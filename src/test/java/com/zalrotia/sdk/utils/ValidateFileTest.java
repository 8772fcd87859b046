/*
 * Checks each status that ValidateFile.validationFile returns, from a null file up to a valid one,
 * using files of exact sizes made in a TemporaryFolder.
 */
package com.zalrotia.sdk.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;

/** The upload service skips recordings that are missing, empty or under 400 KB. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValidateFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * setLength sets the file to the exact byte count without writing any content, so 400 * 1024
     * gives a file of 409600 bytes.
     */
    private File fileOfSize(String name, long size) throws Exception {
        File file = folder.newFile(name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(size);
        }
        return file;
    }

    @Test
    public void recordingsUnder400KbAreTooSmall() throws Exception {
        // The cast picks the File overload, because a bare null would be ambiguous with the String
        // overload.
        assertEquals(ValidateFile.FilesStatus.INVALID_FILE_ISNULL, ValidateFile.validationFile((File) null));
        assertEquals(ValidateFile.FilesStatus.INVALID_FILE_NOT_EXISTS,
                ValidateFile.validationFile(new File(folder.getRoot(), "gone.mp4")));
        assertEquals(ValidateFile.FilesStatus.INVALID_FILE_ZERO_SIZE,
                ValidateFile.validationFile(fileOfSize("empty.mp4", 0)));
        // Exactly 409600 bytes still counts as too small, so the floor is strictly above 400 KB.
        assertEquals(ValidateFile.FilesStatus.INVALID_FILE_TO_SMALL,
                ValidateFile.validationFile(fileOfSize("exact.mp4", 400 * 1024)));
        // One byte over the floor, 409601 bytes, is the smallest size accepted.
        assertEquals(ValidateFile.FilesStatus.VALID_FILE,
                ValidateFile.validationFile(fileOfSize("video.mp4", 400 * 1024 + 1)));
        // a path without a size floor takes any non-empty file
        assertEquals(ValidateFile.FilesStatus.VALID_FILE,
                ValidateFile.validationFile(fileOfSize("note.txt", 1).getPath()));
    }
}
