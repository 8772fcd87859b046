/*
 * Stores audit events as rows of an ActiveAndroid table, each holding a creation time, a
 * Gson-serialised JSONAudit and its audit type. The add methods write single rows. Later,
 * saveToFile takes a batch of rows of one type and writes them as one JSON array to a file in the
 * audit storage folder. It then records that file through AuditFiles and deletes the rows it
 * wrote.
 */
package com.zalrotia.sdk.log.audit3;

import android.provider.BaseColumns;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.db.model.AuditFiles;
import com.zalrotia.sdk.exceptions.LvgSettingIsNull;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Table(name = "audit", id = BaseColumns._ID)
public class Audit extends Model {
    private static final String TAG = "Audit";
    /**
     * Dates are written with milliseconds and a numeric zone offset; fields that are final,
     * transient or static are left out of the JSON.
     */
    public static Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .create();
    /**
     * Holds both audit type values, filled in by the static block below.
     */
    public static final List<String> auditTypeNames = new ArrayList<>();

    static {
        auditTypeNames.add(AuditType.MOBILE_AUDIT);
        auditTypeNames.add(AuditType.MOBILE_CONNECTIVITY_AUDIT);
    }

    @Column(name = "createAt")
    private Date timestamp;
    @Column(name = "json")
    private String json;
    @Column(name = "type")
    @AuditType
    private String type;

    /**
     * Counts rows of every type.
     */
    public static int count() {
        return new Select().from(Audit.class).count();
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public JSONAudit getJSONAudit() {
        Type type = new TypeToken<JSONAudit>() {}.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Stores the event with type MOBILE_AUDIT; any exception, including a failed save, is logged
     * and not thrown.
     */
    public static void add(JSONAudit jsonAudit) {
        try {
            Audit audit = new Audit();
            audit.timestamp = new Date();
            Type type = new TypeToken<JSONAudit>() {}.getType();
            audit.json = gson.toJson(jsonAudit, type);
            audit.type = AuditType.MOBILE_AUDIT;
            audit.save();
            Log.d(TAG, audit.json);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void add(JSONAudit jsonAudit, @AuditType String type) {
        try {
            Audit audit = new Audit();
            audit.timestamp = new Date();
            Type jsonType = new TypeToken<JSONAudit>() {}.getType();
            audit.json = gson.toJson(jsonAudit, jsonType);
            audit.type = type;
            audit.save();
            Log.d(TAG, audit.json);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns null when server settings are missing, when no row of the type exists, when the
     * storage folder is unavailable, or when writing fails.
     */
    public static File saveToFile(@AuditType String type) {
        Integer count = 10;
        try {
            // Batch size comes from the server setting, falling back to 10 when that setting is
            // null.
            count = CommonSingleton.getInstance().getServerSetting().getAuditDebounceCount();
            if (count == null) {
                count = 10;
            }
        } catch (LvgSettingIsNull lvgSettingIsNull) {
            return null;
        }
        List<Audit> selectedAudit = new Select().from(Audit.class).where("type=?", type).limit(count).execute();
        if (!selectedAudit.isEmpty()) {
            JSONAudit[] jsonAudits = new JSONAudit[selectedAudit.size()];
            int i = 0;
            for (Audit audit : selectedAudit) {
                jsonAudits[i++] = audit.getJSONAudit();
            }
            Type arrayJsonType = new TypeToken<JSONAudit[]>() {}.getType();
            String data = gson.toJson(jsonAudits, arrayJsonType);
            File folderPath = FileUtils.getAuditStorageDir();
            if (folderPath == null) {
                return null;
            }
            String localTimeForFile = new SimpleDateFormat("HH-mm-ss", Locale.US).format(new Date());
            // The name joins type, device id and local time, e.g. mobile-audit-<id>-14-05-09.json
            // for 14:05:09.
            File auditFile = new File(folderPath.getPath() + File.separator + type + "-" + CommonUtils.getAndroidUid() + "-" + localTimeForFile + ".json");
            // The file is recorded before it is written, so a failed write still leaves the
            // record.
            AuditFiles.add(auditFile.getAbsolutePath(), type);
            try {
                FileWriter fileWriter = new FileWriter(auditFile);
                fileWriter.write(data);
                fileWriter.close();
                // Rows are deleted only after the write succeeds; on an IOException they stay in
                // the table for a later call.
                for (Audit audit : selectedAudit) {
                    audit.delete();
                }
                return auditFile;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
