/*
 * Persists report settings as one Gson JSON string in the "REPORT_SETTINGS" preferences file and
 * converts it back to ReportModel.Settings on each read. Every get and set builds a StoreBox proxy
 * from the application context. The offline-mode check and the logo caching both start from get,
 * so they see whatever was last stored.
 */
package com.zalrotia.sdk.preferences;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.async.LvgAsyncTask;
import com.zalrotia.sdk.utils.FileUtils;

import net.orange_box.storebox.StoreBox;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

import restmodule.models.BaseModel;
import restmodule.models.ticket.report.ReportModel;

public class ReportSettingsStore {
  private static String getReportSettingsAsJson() {
    return StoreBox.create(LvgApplication.getContext(), IReportSettings.class).getReportSettings();
  }

  private static void setReportSettingsAsJson(String jsonValue) {
    StoreBox.create(LvgApplication.getContext(), IReportSettings.class).setReportSettingsAsJson(jsonValue);
  }

  public static ReportModel.Settings get() {
    String json = getReportSettingsAsJson();

    // Missing or empty text, including the empty string that set(null) writes, means no settings.
    if (TextUtils.isEmpty(json)) {
      return null;
    }

    try {
      return BaseModel.getGson().fromJson(json, new TypeToken<ReportModel.Settings>() {
      }.getType());
    } catch (Exception e) {
      // Unparsable JSON is logged and treated as no settings, so the method returns null.
      e.printStackTrace();
    }
    return null;
  }

  public static void set(ReportModel.Settings data) {
    if (data == null) {
      setReportSettingsAsJson("");
      return;
    }
    setReportSettingsAsJson(BaseModel.getGson().toJson(data, new TypeToken<ReportModel.Settings>() {
    }.getType()));
  }

  public static boolean isOfflineModeEnabled() {
    ReportModel.Settings settings = get();
    if (settings == null)
      return false;

    // Offline mode counts as on only when the PDF report format is also enabled; absent settings
    // mean false.
    return settings.isOfflineModeEnabled() && settings.isPdfReportFormatEnabled();
  }

  public static void cacheTenantLogo() {
    ReportModel.Settings settings = get();
    // The logo is fetched only when reports and tenant details are both enabled and a logo URL
    // exists.
    if (settings == null || !settings.isReportEnabled() || !settings.isTenantDetailsEnabled() || TextUtils.isEmpty(settings.getReportLogoUrl()))
      return;

    // The download goes through LvgAsyncTask, its result is discarded, and the task uses the
    // settings read above.
    new LvgAsyncTask<>(() -> {
      FileUtils.getCachedFileOrDownload(settings.getReportLogoUrl());
      return null;
    }).execute();
  }

  @SaveOption(SaveMode.APPLY)
  @FilePreferences("REPORT_SETTINGS")
  private interface IReportSettings {
    @KeyByString("STORE_SETTINGS_AS_JSON")
    String getReportSettings();

    @KeyByString("STORE_SETTINGS_AS_JSON")
    void setReportSettingsAsJson(String value);
  }
}
