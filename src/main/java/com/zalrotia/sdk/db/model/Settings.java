/*
 * Stores settings as one JSON string per (object_type, object_id) pair in the settings table.
 * Every lookup and write turns a null type into "" and the integer id into its decimal string, or
 * "" when null, so the same pair always addresses the same row. findSettings and updateSetting
 * convert between that string and LvgSettings using the Gson instance shared from BaseModel, while
 * find and findOrCreate hand back the raw row.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Objects;

import restmodule.models.BaseModel;
import restmodule.models.setting.LvgSettings;

@Table(id = "_id", name = "settings")
public class Settings extends Model {
    private static Gson gson = BaseModel.getGson();

    @Column(name = "object_type")
    private String objectType;

    @Column(name = "object_id")
    private String objectId;

    @Column(name = "json_settings")
    private String jsonSettings;

    @Column(name = "update_date")
    private Date date;

    /**
     * Returns null when no row matches; otherwise the stored JSON is parsed into LvgSettings. For
     * example objectType "user" with objectId 42 is looked up as ("user", "42").
     */
    public static LvgSettings findSettings(String objectType, Integer objectId) {
        objectType = objectType == null ? "" : objectType;
        String objectIdString = objectId != null ? String.valueOf(objectId) : "";
        Settings settings = new Select().from(Settings.class)
                .and("object_type=? AND object_id=?", objectType, objectIdString)
                .executeSingle();
        if (settings != null) {
            Type type = new TypeToken<LvgSettings>() {
            }.getType();
            return gson.fromJson(settings.jsonSettings, type);
        } else {
            return null;
        }
    }

    /**
     * Inserts or overwrites: an existing row for the pair is reused, otherwise a new one is
     * created; either way the JSON and update_date are replaced and the row is saved. lvgSettings
     * must be non-null or a NullPointerException is thrown before any database work.
     */
    public static void updateSetting(String objectType, Integer objectId, LvgSettings lvgSettings) {
        Objects.requireNonNull(lvgSettings, "lvgSettings is null");
        objectType = objectType != null ? objectType : "";
        String objectIdString = objectId != null ? String.valueOf(objectId) : "";
        Type classType = new TypeToken<LvgSettings>() {
        }.getType();
        String json = gson.toJson(lvgSettings, classType);
        Settings setting = new Select().from(Settings.class)
                .and("object_type=? AND object_id=?", objectType, objectIdString).executeSingle();
        if (setting == null) {
            setting = new Settings();
        }
        setting.objectType = objectType;
        setting.objectId = objectIdString;
        setting.jsonSettings = json;
        setting.date = new Date();
        setting.save();
    }

    public static Settings find(String objectType, Integer objectId) {
        objectType = objectType == null ? "" : objectType;
        String objectIdString = objectId != null ? String.valueOf(objectId) : "";
        return new Select().from(Settings.class)
                .and("object_type=? AND object_id=?", objectType, objectIdString)
                .executeSingle();
    }

    /**
     * Creates and saves a row with no JSON when none exists, so the returned Settings always has a
     * database id.
     */
    public static Settings findOrCreate(String objectType, Integer objectId) {
        Settings settings = find(objectType, objectId);
        if (settings == null) {
            String objectIdString = objectId != null ? String.valueOf(objectId) : "";
            settings = new Settings();
            // stored the same way find() looks it up, so the row is found again
            settings.objectType = objectType != null ? objectType : "";
            settings.objectId = objectIdString;
            settings.date = new Date();
            settings.save();
        }
        return settings;
    }

    /**
     * An unset JSON value reads as "{}" and that default is cached on the object but not saved.
     */
    public String getJson() {
        if (jsonSettings == null) {
            jsonSettings = "{}";
        }
        return jsonSettings;
    }

    protected void setJson(String json) {
        jsonSettings = json == null ? "{}" : json;
    }
}
