package com.zalrotia.sdk.preferences;

import android.text.TextUtils;

import com.zalrotia.sdk.LvgApplication;

import net.orange_box.storebox.StoreBox;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.method.RemoveMethod;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

import restmodule.models.BaseModel;
import restmodule.models.Session;

/**
 * The signed-in session (id, e-mail, authentication token, self-service key and token), kept as
 * one JSON string under one key. The REST header interceptors read it before every request.
 * COMMIT writes at once, so a request right after a login or logout already sees the change.
 */
public class SessionPrefs {

    /**
     * A new proxy on every call, all over the same preferences file and key.
     */
    private static ISessionPrefs prefs() {
        return StoreBox.create(LvgApplication.getContext(), ISessionPrefs.class);
    }

    /**
     * Null when no session is stored, or when the stored JSON can no longer be read.
     */
    public static Session getSession() {
        // Read on every call with no cache, so a change from saveSession or clear is seen at once.
        String json = prefs().getSessionAsJson();
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return BaseModel.getGson().fromJson(json, Session.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces the stored session; null clears it.
     */
    public static void saveSession(Session session) {
        if (session == null) {
            clear();
            return;
        }
        prefs().setSessionAsJson(BaseModel.getGson().toJson(session, Session.class));
    }

    /**
     * Parses the stored JSON each time; unreadable JSON gives false.
     */
    public static boolean isSession() {
        return getSession() != null;
    }

    public static void clear() {
        prefs().removeSession();
    }

    @SaveOption(SaveMode.COMMIT)
    @FilePreferences("SESSION_PREFERENCES")
    private interface ISessionPrefs {
        /**
         * The three methods share one key; changing it in one place only would split reading from
         * writing.
         */
        @KeyByString("SESSION_AS_JSON")
        String getSessionAsJson();

        @KeyByString("SESSION_AS_JSON")
        void setSessionAsJson(String value);

        @KeyByString("SESSION_AS_JSON")
        @RemoveMethod
        void removeSession();
    }
}
