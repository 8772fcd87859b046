package com.zalrotia.sdk2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A media or document file picked from the device's gallery, as the media store describes it.
 * Parcelable, so a selection can travel back in the result intent's "files" extra.
 */
public class GalleryFile implements Parcelable {

    private final String filePath;
    private final String fileTitle;
    private final String fileDisplayName;
    /**
     * Kept as the media store's decimal string and never parsed here.
     */
    private final String fileSize;
    private final String mimeType;
    private final int mediaType;
    /**
     * The one field that changes after construction. It travels in the parcel too, so a selection
     * survives the result intent.
     */
    private boolean selected;

    /**
     * @param fileSize  size in bytes as a decimal string
     * @param mediaType the media store's media type: 1 image, 3 video
     */
    public GalleryFile(String filePath, String fileTitle, String fileDisplayName, String fileSize,
                       String mimeType, int mediaType) {
        this.filePath = filePath;
        this.fileTitle = fileTitle;
        this.fileDisplayName = fileDisplayName;
        this.fileSize = fileSize;
        this.mimeType = mimeType;
        this.mediaType = mediaType;
    }

    /**
     * Parcels are read by position: this order must match writeToParcel field for field.
     */
    protected GalleryFile(Parcel in) {
        filePath = in.readString();
        fileTitle = in.readString();
        fileDisplayName = in.readString();
        fileSize = in.readString();
        mimeType = in.readString();
        mediaType = in.readInt();
        // Written as a byte: 1 for true, 0 for false.
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeString(fileTitle);
        dest.writeString(fileDisplayName);
        dest.writeString(fileSize);
        dest.writeString(mimeType);
        dest.writeInt(mediaType);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors in the parcel.
        return 0;
    }

    public static final Creator<GalleryFile> CREATOR = new Creator<GalleryFile>() {
        @Override
        public GalleryFile createFromParcel(Parcel in) {
            return new GalleryFile(in);
        }

        @Override
        public GalleryFile[] newArray(int size) {
            return new GalleryFile[size];
        }
    };

    public String getFilePath() {
        return filePath;
    }

    public String getFileTitle() {
        return fileTitle;
    }

    public String getFileDisplayName() {
        return fileDisplayName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getMediaType() {
        return mediaType;
    }

    /**
     * The folder that holds the file.
     */
    public String getParentPath() {
        // Null when the path has no folder part, e.g. "a.jpg".
        return new File(filePath).getParent();
    }

    /**
     * The part of the file name after its last dot, without the dot; null when there is none.
     */
    public String getFileExtension() {
        String name = new File(filePath).getName();
        int dot = name.lastIndexOf('.');
        // "photo.tar.gz" gives "gz", "notes." gives an empty string, ".profile" gives "profile",
        // and "README" gives null.
        return dot < 0 ? null : name.substring(dot + 1);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
