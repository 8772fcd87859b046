/*
 * Checks that a GalleryFile placed in an Intent's "files" extra as a parcelable list survives a
 * write to a Parcel and a read back, keeping every constructor value, the selected flag, and the
 * extension and parent path it reports.
 */
package com.zalrotia.sdk2.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Gallery picks reach the claim screen through the result intent's "files" extra. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GalleryFileTest {

    @Test
    public void pickedFileComesBackWholeFromTheResultIntent() {
        GalleryFile picked = new GalleryFile("/storage/emulated/0/DCIM/Camera/roof.JPG", "roof", "roof.JPG",
                "2048", "image/jpeg", 1);
        picked.setSelected(true);
        ArrayList<GalleryFile> files = new ArrayList<>();
        files.add(picked);
        Intent result = new Intent().putParcelableArrayListExtra("files", files);

        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // The parcel has to be rewound to the start before reading, or createFromParcel would
        // begin reading after the written data.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // The extras are read with this class loader, so the Bundle can rebuild GalleryFile
        // objects when the list is taken out.
        received.setExtrasClassLoader(GalleryFile.class.getClassLoader());
        List<GalleryFile> back = received.getParcelableArrayListExtra("files");

        GalleryFile file = back.get(0);
        assertEquals("/storage/emulated/0/DCIM/Camera/roof.JPG", file.getFilePath());
        assertEquals("roof", file.getFileTitle());
        assertEquals("roof.JPG", file.getFileDisplayName());
        assertEquals("2048", file.getFileSize());
        assertEquals("image/jpeg", file.getMimeType());
        assertEquals(1, file.getMediaType());
        assertTrue(file.isSelected());
        // The expected extension keeps the upper case of "roof.JPG", and the expected parent is
        // the path without its last segment.
        assertEquals("JPG", file.getFileExtension());
        assertEquals("/storage/emulated/0/DCIM/Camera", file.getParentPath());
    }
}
