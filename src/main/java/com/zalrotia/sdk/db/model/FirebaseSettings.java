/*
 * Keeps the Firebase token as JSON inside one shared Settings record, obtained with the key
 * "firebase" and 1. getFirebaseSettings reads that record's JSON and parses it with Gson. save
 * serializes this object and writes it back to the same record.
 */
package com.zalrotia.sdk.db.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import restmodule.models.BaseModel;

/**
 * Firebase settings SDK model
 */
public class FirebaseSettings {
    /**
     * Shared with the REST models, so stored JSON follows their Gson configuration.
     */
    private static Gson gson = BaseModel.getGson();

    @SerializedName("firebase_token")
    private String firebaseToken;

    public String getFirebaseToken() {
        return firebaseToken;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }

    private static Settings getGlobalApplicationSettings() {
        return Settings.findOrCreate("firebase", 1);
    }

    public static FirebaseSettings getFirebaseSettings() {
        final String json = getGlobalApplicationSettings().getJson();
        final Type settingsType = new TypeToken<FirebaseSettings>() {
        }.getType();
        // Gson returns null when the stored JSON is null, so callers must check the result.
        return gson.fromJson(json, settingsType);
    }

    public void save() {
        final Type settingsType = new TypeToken<FirebaseSettings>() {
        }.getType();
        // The whole JSON text of the record is replaced, so the token is the only value it holds
        // afterwards.
        final String json = gson.toJson(this, settingsType);

        final Settings settings = getGlobalApplicationSettings();
        settings.setJson(json);
        settings.save();
    }
}
