package com.zalrotia.sdk2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.event.ProgressEvent;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.BaseUploadService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.net.ReqId;

import java.io.File;

import de.hdodenhof.circleimageview.CircleImageView;
import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.models.profile.UserProfile;

/**
 * The signed-in user's profile: avatar, name, e-mail and phone, refreshed from the server on
 * open. Tapping the avatar picks a new picture, which shows at once and is uploaded to the place
 * the server opens for it. The result is OK once the avatar changed, so the caller can redraw it.
 */
public class LvgProfileActivity extends LvgToolbarActivity implements ImageUtils.OnProfileAvatarCallback {
    private static final String TAG = LvgProfileActivity.class.getSimpleName();

    private static final int REQUEST_CODE_PICK_AVATAR = 310;

    private CircleImageView profileAvatar;
    private TextView profileName;
    private TextView profileEmail;
    private TextView profilePhone;

    public static void starter(AppCompatActivity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, LvgProfileActivity.class), requestCode);
    }

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_profile_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        setTitle(R.string.profile_title);

        profileAvatar = findViewById(R.id.profile_avatar);
        profileName = findViewById(R.id.profile_name);
        profileEmail = findViewById(R.id.profile_email);
        profilePhone = findViewById(R.id.profile_phone);

        profileAvatar.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CODE_PICK_AVATAR));

        Users user = Users.getCurrentUserLogin();
        if (user != null) {
            fillProfile(user.getUserProfile());
        }
        Session session = SessionPrefs.getSession();
        if (session != null) {
            getNet().getUserProfile(this, new NetMetaData(ReqId.GET_USER_PROFILE, hashCode), session);
        }
    }

    private void fillProfile(UserProfile userProfile) {
        if (userProfile == null) {
            return;
        }
        profileName.setText(TextFormatterUtils.userProfileDisplayedName(userProfile));
        profileEmail.setText(userProfile.getEmail());
        profilePhone.setText(userProfile.getPhone());
        ImageUtils.loadProfileAvatar(profileAvatar, userProfile, R.drawable.ic_user_vector, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PICK_AVATAR && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            String path = FileUtils.copyDocumentToAppStorage(this, data.getData().toString(),
                    "avatar_" + FileUtils.getRequestUUID() + ".jpg");
            if (path == null) {
                showAlert(getString(R.string.profile_avatar_failed));
                return;
            }
            uploadAvatar(path);
        }
    }

    /**
     * The picture is kept as the profile's own avatar until the server has it, then the server is
     * asked where to upload it.
     */
    private void uploadAvatar(String path) {
        Users user = Users.getCurrentUserLogin();
        Session session = SessionPrefs.getSession();
        if (user == null || session == null) {
            return;
        }
        UserProfile userProfile = user.getUserProfile();
        if (userProfile != null) {
            userProfile.setInternalAvatarPath(path);
            user.setUserProfile(userProfile);
            fillProfile(userProfile);
        }
        setResult(Activity.RESULT_OK);

        showSpinnerDialog();
        getNet().getS3UploadAvatarSettings(new NetMetaData(ReqId.GET_S3_UPLOAD_AVATAR_SETTINGS, hashCode), session, new File(path));
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        switch (event.getMetaData().getRequestId()) {
            case ReqId.GET_USER_PROFILE:
                fillProfile((UserProfile) event.getPayload());
                break;
            case ReqId.GET_S3_UPLOAD_AVATAR_SETTINGS:
                onUploadSettings((UserProfile) event.getPayload());
                break;
        }
    }

    /**
     * The upload slot's uuid names the object in the uploads bucket; when it is there the fresh
     * profile, with the server's avatar, is fetched.
     */
    private void onUploadSettings(UserProfile uploadSettings) {
        String path = provideInternalAvatarPath();
        if (uploadSettings == null || uploadSettings.getUploading() == null || TextUtils.isEmpty(path)) {
            dismissSpinnerDialog();
            showAlert(getString(R.string.profile_avatar_failed));
            return;
        }
        String uuid = uploadSettings.getUploading().getUuidHash();
        String bucket = CommonSingleton.getInstance().getServerSetting().getUploadingBucket();
        BaseUploadService.uploadFileToAmazonS3(uuid, bucket, uuid, new File(path), new BaseUploadService.OnAmazonS3UploadResult() {
            @Override
            public void success() {
                runOnUiThread(() -> {
                    dismissSpinnerDialog();
                    Session session = SessionPrefs.getSession();
                    if (session != null) {
                        getNet().getUserProfile(LvgProfileActivity.this, new NetMetaData(ReqId.GET_USER_PROFILE, hashCode), session);
                    }
                });
            }

            @Override
            public void progress(ProgressEvent progressEvent) {
            }

            @Override
            public void failure() {
                runOnUiThread(() -> {
                    dismissSpinnerDialog();
                    showAlert(getString(R.string.profile_avatar_failed));
                });
            }
        });
    }

    @Override
    public void processErrorBeforeMessage(EventAlert alert) {
        dismissSpinnerDialog();
    }

    private void showAlert(String message) {
        LvgDialogs.showErrorAlert(this, TAG, getString(R.string.alert), message, null);
    }

    @Override
    public String provideInternalAvatarPath() {
        Users user = Users.getCurrentUserLogin();
        UserProfile userProfile = user == null ? null : user.getUserProfile();
        return userProfile == null ? null : userProfile.getInternalAvatarPath();
    }

    @Override
    public void clearInternalAvatarPath() {
        Users user = Users.getCurrentUserLogin();
        UserProfile userProfile = user == null ? null : user.getUserProfile();
        if (userProfile != null) {
            userProfile.setInternalAvatarPath(null);
            user.setUserProfile(userProfile);
        }
    }
}
