/*
 * Holds the display options for a stream screen as one Serializable object that travels between
 * activities as an Intent extra keyed by the class's canonical name. Callers build it with the
 * nested Builder, which writes straight into a single instance, or start from an existing one with
 * buildByCopy. attachToIntent puts it on an outgoing intent and getFromIntent reads it back on the
 * receiving side. Screens then read visibilities, texts, the message time, the SDK type and
 * integer flags through getters, with isContainFlag answering flag membership.
 */
package com.zalrotia.sdk;

import android.content.Intent;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import restmodule.models.profile.UserProfile;

/**
 * Every field is written when the object is serialized, so a non-null UserProfile must itself be
 * Serializable for the extra to be stored.
 */
public class StreamActivityConf implements Serializable {

    /**
     * A flag counts only once it is in the list, added through Builder.addFlag or replaceFlags.
     */
    public static final int FLAG_UNDEFINED = -1;
    public static final int FLAG_DEFAULT = 0;
    public static final int FLAG_IS_OPENED_BY_CALL_SCREEN = 1;

    /**
     * Visibilities default to View.VISIBLE, so a conf built with no setters shows all five; the
     * setters accept any int.
     */
    private int speedTestVisibility = View.VISIBLE;
    private int sharedVisibility = View.VISIBLE;
    private int startStreamVisibility = View.VISIBLE;
    private int pitchGaugeVisibility = View.VISIBLE;
    private int infoVisibility = View.VISIBLE;

    /**
     * Title and message default to empty strings rather than null, while pictureTag, userProfile,
     * streamSdkType and currentFlags stay null until set.
     */
    private String title = "";
    private String message = "";
    private int showMessageTime = 1500;

    private String pictureTag;
    private UserProfile userProfile = null;

    private List<Integer> currentFlags;
    private boolean isPhotoButtonBackgroundEnabled;

    private StreamSdkType streamSdkType;
    private boolean takePhotoAsAttachment;

    /**
     * The canonical name is the extra key, so an intent can carry at most one instance.
     */
    public static String TAG = StreamActivityConf.class.getCanonicalName();

    /**
     * Refuses to overwrite: if the intent already has any extra under TAG, it throws
     * RuntimeException and leaves the intent unchanged.
     */
    public void attachToIntent(Intent intent) {
        if (intent.hasExtra(TAG)) {
            throw new RuntimeException("Intent has already object with TAG:" + TAG);
        } else {
            intent.putExtra(TAG, this);
        }
    }

    /**
     * Returns null when the extra is missing; a different object stored under the same key makes
     * the cast throw ClassCastException.
     */
    public static StreamActivityConf getFromIntent(Intent intent) {
        if (intent.hasExtra(TAG)) {
            return (StreamActivityConf) intent.getSerializableExtra(TAG);
        } else {
            return null;
        }
    }

    public int getSpeedTestVisibility() {
        return speedTestVisibility;
    }

    public int getSharedVisibility() {
        return sharedVisibility;
    }

    public int getStartStreamVisibility() {
        return startStreamVisibility;
    }

    public int getPitchGaugeVisibility() {
        return pitchGaugeVisibility;
    }

    public int getInfoVisibility() {
        return infoVisibility;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getShowMessageTime() {
        return showMessageTime;
    }

    public String getPictureTag() {
        return pictureTag;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public StreamSdkType getStreamSdkType() {
        return streamSdkType;
    }

    public boolean isTakePhotoAsAttachment() {
        return takePhotoAsAttachment;
    }

    //use for flags, if flag contains in list will return true; otherwise return false
    public boolean isContainFlag(int flag) {
        // A null or empty list counts as no flags. The int is boxed for contains, so matching is
        // by value: with flags [1], isContainFlag(1) is true and isContainFlag(0) is false.
        if (currentFlags != null && currentFlags.size() > 0 && currentFlags.contains(flag))
            return true;
        else
            return false;
    }

    public boolean isPhotoButtonBackgroundEnabled() {
        return isPhotoButtonBackgroundEnabled;
    }

    public enum StreamSdkType {
        SDK2_BASE_STREAM, SDK2_STREAM, SDK3_STREAM
    }

    public static class Builder {
        /**
         * Each builder owns exactly one instance, created with the field defaults and changed in
         * place by every setter.
         */
        StreamActivityConf streamActivityConf = new StreamActivityConf();

        //NOTE in case addition new fields to StreamActivityConf need add theirs value copy here
        public static Builder buildByCopy(StreamActivityConf copy) {
            StreamActivityConf.Builder builder = new StreamActivityConf.Builder();

            // A null source yields a builder with all defaults: visible views, empty texts and
            // 1500 for the message time.
            if (copy == null)
                return builder; //return as default

                builder.setSpeedTestVisibility(copy.getSpeedTestVisibility());
                builder.setSharedVisibility(copy.getSharedVisibility());
                builder.setStartStreamVisibility(copy.getStartStreamVisibility());
                builder.setPitchGaugeVisibility(copy.getPitchGaugeVisibility());
                builder.setInfoVisibility(copy.getInfoVisibility());
                builder.setUserProfile(copy.getUserProfile());
                builder.setTitle(copy.getTitle());
                builder.setMessage(copy.getMessage());
                builder.setShowMessageTime(copy.getShowMessageTime());
                builder.setPictureTag(copy.getPictureTag());
                builder.setStreamSdkType(copy.getStreamSdkType());
                builder.setPhotoButtonBackgroundEnabled(copy.isPhotoButtonBackgroundEnabled());
                builder.setTakePhotoAsAttachment(copy.isTakePhotoAsAttachment());
                // The source's flag list is assigned by reference, not copied, so both objects
                // share one list and addFlag on either changes both.
                builder.replaceFlags(copy.currentFlags);

            return builder;
        }

        public Builder setSpeedTestVisibility(int speedTestVisibility) {
            this.streamActivityConf.speedTestVisibility = speedTestVisibility;
            return this;
        }

        public Builder setSharedVisibility(int sharedVisibility) {
            this.streamActivityConf.sharedVisibility = sharedVisibility;
            return this;
        }

        public Builder setStartStreamVisibility(int startStreamVisibility) {
            this.streamActivityConf.startStreamVisibility = startStreamVisibility;
            return this;
        }

        public Builder setPitchGaugeVisibility(int pitchGaugeVisibility) {
            this.streamActivityConf.pitchGaugeVisibility = pitchGaugeVisibility;
            return this;
        }

        public Builder setInfoVisibility(int infoVisibility) {
            this.streamActivityConf.infoVisibility = infoVisibility;
            return this;
        }

        public Builder setUserProfile(UserProfile userProfile) {
            this.streamActivityConf.userProfile = userProfile;
            return this;
        }

        public Builder setTitle(String title) {
            this.streamActivityConf.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.streamActivityConf.message = message;
            return this;
        }

        public Builder setShowMessageTime(int showMessageTime) {
            this.streamActivityConf.showMessageTime = showMessageTime;
            return this;
        }

        public Builder setPictureTag(String pictureTag) {
            this.streamActivityConf.pictureTag = pictureTag;
            return this;
        }

        public Builder setStreamSdkType(StreamSdkType type) {
            this.streamActivityConf.streamSdkType = type;
            return this;
        }

        public Builder setTakePhotoAsAttachment(boolean takePhotoAsAttachment) {
            this.streamActivityConf.takePhotoAsAttachment = takePhotoAsAttachment;
            return this;
        }

        /**
         * Returns the builder's own instance rather than a copy: later setter calls still change
         * the built object, and repeated build calls return the same object.
         */
        public StreamActivityConf build() {
            return this.streamActivityConf;
        }

        public Builder addFlag(int flag) {
            // The list is created on the first flag, and duplicates are skipped, so calling
            // addFlag(1) twice leaves [1].
            if (this.streamActivityConf.currentFlags == null)
                this.streamActivityConf.currentFlags = new ArrayList<>();

            if (!this.streamActivityConf.currentFlags.contains(flag))
                this.streamActivityConf.currentFlags.add(flag);

            return this;
        }

        public Builder replaceFlags(List<Integer> currentFlags) {
            // Takes the given list as is; passing null clears all flags, which isContainFlag then
            // treats as empty.
            this.streamActivityConf.currentFlags = currentFlags;
            return this;
        }

        public Builder setPhotoButtonBackgroundEnabled(boolean photoButtonBackgroundEnabled) {
            this.streamActivityConf.isPhotoButtonBackgroundEnabled = photoButtonBackgroundEnabled;
            return this;
        }
    }


}
