/*
 * Declares general app settings as a StoreBox interface backed by the "APP_SETTING_PREFERENCES"
 * preferences file. StoreBox generates the implementation, and each getter and setter pair reads
 * and writes the same string key. With SaveMode.APPLY, setters write through SharedPreferences
 * apply, which updates memory at once and persists to disk asynchronously. The key strings, not
 * the method names, identify stored data, so changing a key leaves values already saved under the
 * old one unreachable.
 */
package com.zalrotia.sdk.preferences;

import android.content.Context;

import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

@SaveOption(SaveMode.APPLY)
@FilePreferences("APP_SETTING_PREFERENCES")
public interface AppSettingPrefs {

  /**
   * The getter's argument is the value returned when no name has been stored.
   */
  @KeyByString("LAST_ACTIVITY")
  void setLastActivityName(String value);

  @KeyByString("LAST_ACTIVITY")
  String getLastActivityName(String defaultValue);

  @KeyByString("API_TOKEN")
  void setApiToken(String value);

  @KeyByString("API_TOKEN")
  String getApiToken();

  /**
   * Several pairs use a key that differs from the method name, such as UID here; the getter and
   * setter must keep the identical string.
   */
  @KeyByString("UID")
  void setUidDevice(String value);

  @KeyByString("UID")
  String getUidDevice();

  @KeyByString("END_POINT")
  void setEndPoint(String value);

  @KeyByString("END_POINT")
  String getEndPoint();

  /**
   * Stream begin and end times are separate longs, and nothing here keeps them consistent, so
   * callers write each one.
   */
  @KeyByString("START_STREAM_TIME")
  void setBeginStreamTime(long value);

  @KeyByString("START_STREAM_TIME")
  long getBeginStreamTime();

  @KeyByString("END_STREAM_TIME")
  void setEndStreamTime(long value);

  @KeyByString("END_STREAM_TIME")
  long getEndStreamTime();

  /**
   * Each backup key stores one figure of a backup run independently, so whoever updates a figure
   * must write it explicitly.
   */
  @KeyByString("BACKUP_TOTAL_FILES_SIZE")
  void setBackupTotalFilesSize(long value);

  @KeyByString("BACKUP_TOTAL_FILES_SIZE")
  long getBackupTotalFilesSize();

  @KeyByString("BACKUP_TOTAL_FILES_COUNT")
  void setBackupTotalFilesCount(int value);

  @KeyByString("BACKUP_TOTAL_FILES_COUNT")
  int getBackupTotalFilesCount();

  @KeyByString("BACKUP_VIDEO_COUNT")
  void setBackupVideoCount(int value);

  @KeyByString("BACKUP_VIDEO_COUNT")
  int getBackupVideoCount();

  @KeyByString("BACKUP_PHOTO_COUNT")
  void setBackupPhotoCount(int value);

  @KeyByString("BACKUP_PHOTO_COUNT")
  int getBackupPhotoCount();

  @KeyByString("BACKUP_ATTACHMENT_COUNT")
  void setBackupAttachmentCount(int value);

  @KeyByString("BACKUP_ATTACHMENT_COUNT")
  int getBackupAttachmentCount();

  @KeyByString("BACKUP_CREATE_TIME")
  void setBackupCreateTime(long value);

  @KeyByString("BACKUP_CREATE_TIME")
  long getBackupCreateTime();

  /**
   * The four backup state flags are separate keys: setting one true does not clear the others, so
   * a caller moving between states must reset the previous flag itself.
   */
  @KeyByString("IS_BACKUP_COMPLETE")
  void setBackupComplete(boolean value);

  @KeyByString("IS_BACKUP_COMPLETE")
  boolean isBackupComplete();

  @KeyByString("IS_BACKUP_FAILED")
  void setBackupFailed(boolean value);

  @KeyByString("IS_BACKUP_FAILED")
  boolean isBackupFailed();

  @KeyByString("IS_BACKUP_CANCEL")
  void setBackupCancel(boolean value);

  @KeyByString("IS_BACKUP_CANCEL")
  boolean isBackupCancel();

  @KeyByString("IS_BACKUP_IN_PROGRESS")
  void setBackupInProgress(boolean value);

  @KeyByString("IS_BACKUP_IN_PROGRESS")
  boolean isBackupInProgress();

  @KeyByString("FRAME")
  void setFrame(String value);

  @KeyByString("FRAME")
  String getFrame();

  /**
   * The uploaded size and count have their own keys, apart from the totals above.
   */
  @KeyByString("BACKUP_TOTAL_UPLOADED_FILES_SIZE")
  void setBackupTotalUploadedFilesSize(long value);

  @KeyByString("BACKUP_TOTAL_UPLOADED_FILES_SIZE")
  long getBackupTotalUploadedFilesSize();

  @KeyByString("BACKUP_TOTAL_UPLOADED_FILE_COUNT")
  void setBackupTotalUploadedFileCount(int value);

  @KeyByString("BACKUP_TOTAL_UPLOADED_FILE_COUNT")
  int getBackupTotalUploadedFileCount();

  @KeyByString("VIDEO_QUALITY")
  void setVideoQuality(String value);

  @KeyByString("VIDEO_QUALITY")
  String getVideoQuality(Context context);

  @KeyByString("AGREE")
  void setAgree(boolean value);

  @KeyByString("AGREE")
  boolean getAgree();

  @KeyByString("ID")
  void setID(String value);

  @KeyByString("ID")
  String getID();

  @KeyByString("URI_DEPLINK")
  void setUriDeeplink(String value);

  @KeyByString("URI_DEPLINK")
  String getUriDeeplink();

  /**
   * This key is declared with a boxed Long for both getter and setter, while the other numeric
   * keys use primitives; the pair must keep the same type.
   */
  @KeyByString("TICKET_ID")
  Long getTicketId();

  @KeyByString("TICKET_ID")
  void setTicketId(Long ticketId);

  /**
   * Dates such as this one are stored as long values, not date objects.
   */
  @KeyByString("APP_FIRST_START_DATE")
  long getFirstStartDateAsLong();

  @KeyByString("APP_FIRST_START_DATE")
  void setFirstStartDateAsLong(long value);

  @KeyByString("OFFLINE_LAST_RECORD")
  long getOfflineLastRecord();

  @KeyByString("OFFLINE_LAST_RECORD")
  void setOfflineLastRecord(long value);

  @KeyByString("IS_DEBUG")
  boolean isDebug();

  @KeyByString("IS_DEBUG")
  void setDebug(boolean value);

  @KeyByString("DEBUG_NETWORK_ERROR")
  void setDebugNetworkError(String value);

  @KeyByString("DEBUG_NETWORK_ERROR")
  String getDebugNetworkError();

  @KeyByString("DEBUG_NETWORK_ERROR_FREQUENCY")
  void setDebugNetworkErrorFrequency(int value);

  @KeyByString("DEBUG_NETWORK_ERROR_FREQUENCY")
  int getDebugNetworkErrorFrequency();

  /**
   * The key IS_OFF_SYNC backs the methods named WifiSync; both must keep this exact string to read
   * the same value.
   */
  @KeyByString("IS_OFF_SYNC")
  boolean isWifiSync();

  @KeyByString("IS_OFF_SYNC")
  void setWifiSync(boolean value);

  /**
   * This getter and its setter are separated by the LAST_CHECK_IN_TIME pair but share one key.
   */
  @KeyByString("IDLE_START_TIME")
  long getIdleStartTime();

  @KeyByString("LAST_CHECK_IN_TIME")
  long getLastCheckInTime();

  @KeyByString("LAST_CHECK_IN_TIME")
  void setLastCheckInTime(long value);

  @KeyByString("IDLE_START_TIME")
  void setIdleStartTime(long value);

  @KeyByString("FIRST_RUN_APP")
  boolean isFirstRunApp();

  @KeyByString("FIRST_RUN_APP")
  void setFirstRunApp(boolean value);

  @KeyByString("HINT_SEEN")
  boolean isHintSeen();

  @KeyByString("HINT_SEEN")
  void setHintSeen(boolean value);

  @KeyByString("IS_OFF_PITCH_GAUGE_METRIC")
  void setPitchGaugeMetric(boolean metric);

  @KeyByString("IS_OFF_PITCH_GAUGE_METRIC")
  boolean isPitchGaugeMetric();

  @KeyByString("IS_SUPPORT_AUTOFOCUS")
  void setSupportAutoFocus(boolean value);

  @KeyByString("IS_SUPPORT_AUTOFOCUS")
  boolean isSupportAutoFocus();

  @KeyByString("FCM_LAST_COMMAND_TYPE")
  void setFcmLastCommandType(String fcmDataString);

  @KeyByString("FCM_LAST_COMMAND_TYPE")
  String getFcmLastCommandType();


  @KeyByString("FCM_LAST_COMMAND_DATE")
  void setFcmLastCommandDateAsLong(long dateAsLong);

  @KeyByString("FCM_LAST_COMMAND_DATE")
  long getFcmLastCommandDateAsLong();

  /**
   * Holds JSON text as a single string; callers serialize and parse it themselves.
   */
  @KeyByString("INSPECTION_DATETIME_FOR_TICKET")
  void setInspectionDatetimeMapAsJson(String json);

  @KeyByString("INSPECTION_DATETIME_FOR_TICKET")
  String getInspectionDatetimeMapAsJson();

  @KeyByString("REF_DEMONSTRATION_OBJ")
  void setDemonstration(String value);

  @KeyByString("REF_DEMONSTRATION_OBJ")
  String getDemonstration();

  @KeyByString("LOGIN_ENTERED_EMAIL")
  void setEnteredEmail(String email);

  @KeyByString("LOGIN_ENTERED_EMAIL")
  String getEnteredEmail();

  @KeyByString("LOGIN_ENTERED_PHONE")
  void setEnteredPhone(String phone);

  @KeyByString("LOGIN_ENTERED_PHONE")
  String getEnteredPhone();

  @KeyByString("SYNCED_FILES_ALERT_TIME")
  long getLastSyncedAlertShowTime();

  @KeyByString("SYNCED_FILES_ALERT_TIME")
  void setLastSyncedAlertShowTime(long value);

  @KeyByString("FCM_LAST_VOIP_DATE")
  long getFcmLastVoipDate();

  @KeyByString("FCM_LAST_VOIP_DATE")
  void setFcmLastVoipDate(long value);

}
