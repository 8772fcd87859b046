/*
 * Stores the LvgSettings object in the "SERVER_SETTING_PREFERENCES" file under one key, converted
 * by SettingGsonStoreBoxAdapter.
 */
package com.zalrotia.sdk.preferences;

import com.zalrotia.sdk.utils.storebox.SettingGsonStoreBoxAdapter;

import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.method.TypeAdapter;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

import restmodule.models.setting.LvgSettings;

@SaveOption(SaveMode.APPLY)
@FilePreferences("SERVER_SETTING_PREFERENCES")
public interface ServerSettingPrefs {

  @KeyByString("REF_SETTING_OBJ")
  @TypeAdapter(SettingGsonStoreBoxAdapter.class)
  LvgSettings getSettings();

  /**
   * Both methods must name the same adapter, or stored values could not be read back.
   */
  @KeyByString("REF_SETTING_OBJ")
  @TypeAdapter(SettingGsonStoreBoxAdapter.class)
  void setSetSettings(LvgSettings value);

}
