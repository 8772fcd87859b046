/*
 * Converts LvgSettings to JSON text for a string preference and back through one shared Gson, with
 * null staying null in both directions.
 */
package com.zalrotia.sdk.utils.storebox;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import net.orange_box.storebox.adapters.base.BaseStringTypeAdapter;

import restmodule.models.setting.LvgSettings;

public class SettingGsonStoreBoxAdapter extends BaseStringTypeAdapter<LvgSettings> {

    /**
     * Final, transient and static fields are skipped in both directions, and dates use
     * year-month-day, a literal T, the time with milliseconds, then a numeric zone offset.
     */
    private static final Gson GSON = new GsonBuilder()
        .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
        .create();

    @Override
    public String adaptForPreferences(LvgSettings settings) {
        if (settings != null) {
            Type type = new TypeToken<LvgSettings>() {
            }.getType();
            return GSON.toJson(settings, type);
        }

        return null;
    }

    @Override
    public LvgSettings adaptFromPreferences(String s) {
        if (s != null) {
            Type type = new TypeToken<LvgSettings>() {
            }.getType();
            // Malformed JSON makes Gson throw instead of returning null.
            return GSON.fromJson(s, type);
        }
        return null;
    }

}
