/*
 * Wraps one PhotoFiles record in an event and posts it on the default EventBus. Only the static
 * postStartProcessFile can build an instance, because the constructor is private. A subscriber can
 * read the record and flip the mutable completed flag, which starts out false.
 */
package com.zalrotia.sdk.services.Events;

import com.zalrotia.sdk.db.model.PhotoFiles;

import org.greenrobot.eventbus.EventBus;

public class EventPrepareOnlineSnapshotFile {

    private PhotoFiles photoFiles;
    private boolean isCompleted = false;

    private EventPrepareOnlineSnapshotFile(PhotoFiles photoFiles) {
        this.photoFiles = photoFiles;
    }

    public PhotoFiles getPhotoFiles() {
        return photoFiles;
    }

    public static void postStartProcessFile(PhotoFiles photoFiles) {
        EventBus.getDefault().post(new EventPrepareOnlineSnapshotFile(photoFiles));
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }
}
