/*
 * Builds a backup status report. createResultFile fills a fresh JSONBackup with app identity from
 * CommonUtils, install and update times from the package info, and backup counters from the shared
 * app settings, then serializes it with the shared Gson instance. The JSON key of each field comes
 * from its SerializedName annotation.
 */
package com.zalrotia.sdk.backup;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Date;

/**
 * Contain structure and create work with backup json file.
 */
public class JSONBackup {

    @SerializedName("application_installation_uuid")
    @Expose
    public String applicationInstallationUuid;
    @SerializedName("application_name")
    @Expose
    public String applicationName;
    @SerializedName("application_version")
    @Expose
    public String applicationVersion;
    @SerializedName("application_package")
    @Expose
    public String applicationPackage;
    @SerializedName("application_first_installation")
    @Expose
    public Date applicationFirstInstallation;
    @SerializedName("application_last_updated")
    @Expose
    public Date applicationLastUpdate;

    @SerializedName("backup_photo_count")
    @Expose
    public Integer backupPhotoCount;
    @SerializedName("backup_video_count")
    @Expose
    public Integer backupVideoCount;
    @SerializedName("backup_total_file_count")
    @Expose
    public Integer backupTotalFileCount;

    @SerializedName("status")
    @Expose
    public String status;

    /**
     * Create JSONBackup json string from JSONBackup entity.
     *
     * @return json string
     */
    public static String createResultFile(Context context, String status) {
        JSONBackup result = new JSONBackup();
        // appInfo is dereferenced for versionName and packageName below, so getAppInfo must return
        // a non-null value here.
        CommonUtils.AppInfo appInfo = CommonUtils.getAppInfo();
        result.applicationInstallationUuid = CommonUtils.getDeviceUUID();

        result.applicationName = CommonUtils.getAppName();
        result.applicationVersion = appInfo.versionName;
        result.applicationPackage = appInfo.packageName;

        // Without package info both dates stay null. Gson's default configuration leaves null
        // fields out of the output rather than writing JSON null.
        if (appInfo.packageInfo != null) {
            result.applicationFirstInstallation = new Date(appInfo.packageInfo.firstInstallTime);
            result.applicationLastUpdate = new Date(appInfo.packageInfo.lastUpdateTime);
        }

        // The counters are read from the singleton's settings at call time, so the report is a
        // snapshot of those values.
        result.backupPhotoCount = CommonSingleton.getInstance().getAppSetting().getBackupPhotoCount();
        result.backupVideoCount = CommonSingleton.getInstance().getAppSetting().getBackupVideoCount();
        result.backupTotalFileCount = CommonSingleton.getInstance().getAppSetting().getBackupTotalUploadedFileCount();

        // status is copied as given; no set of allowed values is checked here.
        result.status = status;

        // The anonymous TypeToken subclass captures JSONBackup as the declared type passed to
        // toJson.
        Type resultType = new TypeToken<JSONBackup>() { }.getType();

        // The shared gson writes dates as year-month-day, a literal T,
        // hours:minutes:seconds.milliseconds and a numeric zone offset such as +0200. It skips
        // final, transient and static fields, so only the public instance fields above are
        // emitted.
        return gson.toJson(result, resultType);
    }

    // builder

    public static Gson gson = new GsonBuilder()
            .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
            .excludeFieldsWithModifiers(
                    Modifier.FINAL,
                    Modifier.TRANSIENT,
                    Modifier.STATIC)
            .create();
}
