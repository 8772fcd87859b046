package com.zalrotia.sdk.managers;

import android.text.TextUtils;

import com.google.firebase.database.FirebaseDatabase;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.FirebaseSettings;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.DateUtilities;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;

import java.util.HashMap;

import restmodule.models.Session;
import restmodule.net.Rest;

/**
 * Keeps this device's entry in the Firebase realtime database, under {db_ref}/devices/{device id}:
 * its FCM token, which the push commands are sent to, and service information about the app and
 * its uploads.
 */
public class LvgFirebaseDatabaseManager {

    private static final String TAG = LvgFirebaseDatabaseManager.class.getSimpleName();
    private static final String DEVICES = "devices";

    /**
     * Keeps the token and writes the device's entry.
     */
    public static void registerWorkInDatabase(String token) {
        // The settings row is made with the first token, so later reads find it.
        FirebaseSettings settings = FirebaseSettings.getFirebaseSettings();
        if (settings == null) {
            settings = new FirebaseSettings();
        }
        settings.setFirebaseToken(token);
        // Saved first: updateFirebaseInfo reads the token back from the database.
        settings.save();
        updateFirebaseInfo();
    }

    /**
     * Rewrites the device's entry; until a token is registered there is none.
     */
    public static void updateFirebaseInfo() {
        FirebaseSettings settings = FirebaseSettings.getFirebaseSettings();
        if (settings == null || TextUtils.isEmpty(settings.getFirebaseToken())) {
            Log.d(TAG + ", updateFirebaseInfo() no token registered");
            return;
        }
        // updateChildren merges: keys missing from the map stay under the device entry, and a null
        // value removes that key.
        FirebaseDatabase.getInstance().getReference(LvgApplication.toString(R.string.db_ref)).child(DEVICES)
                .child(CommonUtils.getDeviceAppUUID()).updateChildren(getUpdateMap());
    }

    /**
     * Service information of this device: the app, the user, the server and the upload queue.
     */
    public static HashMap<String, Object> getUpdateMap() {
        // Built fresh on every call. A null value, such as user when signed out, deletes that key
        // from the entry.
        HashMap<String, Object> info = new HashMap<>();
        FirebaseSettings settings = FirebaseSettings.getFirebaseSettings();
        Session session = SessionPrefs.getSession();
        info.put("firebase_token", settings == null ? null : settings.getFirebaseToken());
        info.put("device_id", CommonUtils.getDeviceAppUUID());
        info.put("device", CommonUtils.getDeviceModel());
        info.put("os_version", CommonUtils.getDeviceOSVersion());
        info.put("app_name", CommonUtils.getAppName());
        // Written as "{version name} ({version code})".
        info.put("app_version", CommonUtils.getVersionName() + " (" + CommonUtils.getVersionCode() + ")");
        info.put("end_point", Rest.getEndPoint());
        info.put("user", session == null ? null : session.getEmail());
        info.put("current_claim_id", CommonSingleton.getInstance().getCurrentTicketId());
        // Both counts come from the local upload table when the map is built.
        info.put("uploading_files", UploadFiles.getTotalUploadingFile());
        info.put("all_files", UploadFiles.getAllFiles().size());
        // The time of this write as an ISO string.
        info.put("updated_at", DateUtilities.getDateTimeAsISOString(DateUtilities.getCurrentDateAsDate()));
        return info;
    }
}
