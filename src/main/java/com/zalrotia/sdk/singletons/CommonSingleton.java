/*
 * Holds process-wide SDK state in one lazily created instance. This covers the server settings,
 * audio and work-mode flags, the current online and offline demonstration, upload, snapshot and
 * VOIP flags, and the AWS clients. Persistent values live in StoreBox-backed AppSettingPrefs and
 * ServerSettingPrefs, which init() creates. Methods that read appSettingPrefs directly need init()
 * to have run first, while getAppSetting() calls it on demand. Server settings are taken from the
 * cached field first, then from the user-session lookup, then from the global lookup, and a
 * missing result ends in LvgSettingIsNull. A static cached thread pool behind submit() runs
 * background work.
 */
package com.zalrotia.sdk.singletons;

import android.content.Context;
import android.text.TextUtils;
import android.util.Size;

import com.amazonaws.services.s3.AmazonS3;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.old_streaming_library.helpers.online.quality.Quality;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.activities.models.StreamActivityResult;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Demonstrations;
import com.zalrotia.sdk.db.model.Settings;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.exceptions.LvgSettingIsNull;
import com.zalrotia.sdk.helpers.online.AudioStatusEnum;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.log.audit3.mobile.AuditMobileConnectivityLog;
import com.zalrotia.sdk.log.debug.Debug;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.preferences.AppSettingPrefs;
import com.zalrotia.sdk.preferences.ServerSettingPrefs;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.utils.DateUtilities;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.LvgAppTypeSettings;
import com.jaredrummler.android.device.DeviceName;
import com.zalrotia.sdk2.utils.DateUtils;
import com.opentok.android.Publisher;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.orange_box.storebox.StoreBox;

import org.greenrobot.eventbus.EventBus;

import restmodule.deeplink.BaseDeepLink;
import restmodule.models.BaseModel;
import restmodule.models.Demonstration;
import restmodule.models.Session;
import restmodule.models.Video;
import restmodule.models.VoipAudio;
import restmodule.models.setting.LvgSettings;
import restmodule.models.webrtc.remote.RemoteActivation;
import restmodule.models.webrtc.remote.RemoteActivationRequest;
import restmodule.models.webrtc.remote.RemoteActivationState;

/**
 * The private constructor leaves getInstance as the only way to obtain an instance; StreamInfo and
 * NetworkInfo are held in separate static lazily created slots.
 */
public class CommonSingleton {

    /**
     * Log tag used by the work-status and flashlight log lines below.
     */
    public static final String TAG = "CommonSingleton";
    private static CommonSingleton sSingleton;
    private static StreamInfo sStreamInfo;
    private static NetworkInfo sNetworkInfo;
    private boolean isInForeground = false;
    private boolean isSelfServiceDetailsOpened = false;

    private AppSettingPrefs
            appSettingPrefs;
    private ServerSettingPrefs
            serverSettingPrefs;

    /**
     * Only the first setServerSetting call picks the work mode from the settings; the flag is
     * cleared after that call.
     */
    private boolean isFirstSettingSet = true;
    /**
     * Cached settings; null until init, setServerSetting or one of the lookups fills it, and
     * several methods below refill it as a side effect.
     */
    private LvgSettings
            settings;
    /**
     * Package-private and null until setLvgConf; isStagingEnvironment and setAppWorkStatus
     * dereference it, so they need it set first.
     */
    LvgConf lvgConf;
    /**
     * Holds -1 until setLastSyncTime stores a real value.
     */
    private long mLastSyncTime = -1L;

    private boolean isValidAPIVersion = false;

    private boolean isProduction = false;
    private boolean isCall = false;
    private boolean isStreaming = false;

    /**
     * Overwritten from the server settings on every getCompressLevel call, so a value given to
     * setCompressLevel survives only until the next read.
     */
    private int mCompressLevel = 100;
    /**
     * When the global status is DISABLE_AUDIO, the online and offline getters return it in place
     * of their own fields.
     */
    private AudioStatusEnum globalAudioStatus = AudioStatusEnum.RECORDING;
    private AudioStatusEnum offlineAudioStatus = AudioStatusEnum.RECORDING;
    private AudioStatusEnum onlineAudioStatus = AudioStatusEnum.RECORDING;
    private boolean isRecording = false;
    private StreamQualityMode mStreamQualityMode = StreamQualityMode.MD_MODE;

    /**
     * The last value passed to setGSMCallAsActive, kept so the audit log is written only when the
     * call state changes.
     */
    public boolean isCallLast = false;

    /**
     * Starts at -1 until a battery level is reported through setBatteryLevel.
     */
    private AtomicInteger mBatteryLevel = new AtomicInteger(-1);
    private WorkStatus mAppWorkStatus = WorkStatus.OFFLINE_MODE;
    private AtomicBoolean isFlashlight = new AtomicBoolean(false);
    private boolean isBatteryCharging = false;

    private boolean isStreamActivityOpen = false;

    private AtomicBoolean isSnapshoterBusy = new AtomicBoolean(false);
    private AtomicBoolean isPitchGauge = new AtomicBoolean(false);

    private AtomicBoolean isOnlineDataUploading = new AtomicBoolean(false);
    private AtomicBoolean isOfflineDataUploading = new AtomicBoolean(false);
    private AtomicBoolean isVOIPCall = new AtomicBoolean(false);

    /**
     * Created on the first submit call and reused for all later tasks.
     */
    private static ExecutorService service;

    private int videoTimerValue;

    private UploadFiles uploadFiles;
    private Demonstration demonstration;
    private Demonstrations offlineDemonstration;
    private Video video;
    private AmazonS3 awsUploadClient, awsAuditClient;
    private BaseDeepLink baseDeepLink;
    private String uriDeepLink;
    private StreamActivityResult streamActivityResult;

    private DeviceName.DeviceInfo deviceInfo;

    public VoipAudio voipAudio;
    private boolean isArScreenActive;

    //AR
    private boolean isNeedStartStreamForAR;
    public boolean isNeedChooseDemoFlow;

    //remember the last VOIP status so it can be posted again
    private VOIPStatus voipStatus = VOIPStatus.unexpected;

    public boolean isManualStoppedRecord;
    private String mVersionCode;
    private String mPackageName;
    private String wrongAppVersionName;
    /**
     * Null until the first storeRecentlyUpdatedClaims call. Values are always put from int
     * arguments, so they are never null.
     */
    private Map<Integer, Integer> recentlyUpdatedClaims; //key is localId, value is remote id
    /**
     * Shared Gson used to turn the current demonstration to and from the JSON kept in
     * AppSettingPrefs.
     */
    private Gson gson = BaseModel.getGson();

    public boolean isInForeground() {
        return isInForeground;
    }

    public void setIsForeground(boolean isAppRunning) {
        this.isInForeground = isAppRunning;
    }

    private CommonSingleton() {
    }

    /**
     * Creates the instance on the first call and returns the same object on later calls.
     */
    public static CommonSingleton getInstance() {
        if (sSingleton == null) {
            sSingleton = new CommonSingleton();
        }
        return sSingleton;
    }

    public static StreamInfo getStreamInfo() {
        if (sStreamInfo == null) {
            sStreamInfo = new StreamInfo();
        }
        return sStreamInfo;
    }

    public static NetworkInfo getNetworkInfo() {
        if (sNetworkInfo == null) {
            sNetworkInfo = new NetworkInfo();
        }
        return sNetworkInfo;
    }


    /**
     * Needs LvgApplication.getContext() to be available. It builds the two preference proxies and
     * loads the last persisted server settings, which may be null.
     */
    public void init() {
        final Context context = LvgApplication.getContext();
        appSettingPrefs = StoreBox.create(context, AppSettingPrefs.class);
        serverSettingPrefs = StoreBox.create(context, ServerSettingPrefs.class);
        settings = serverSettingPrefs.getSettings();
    }

    /**
     * On the first call only, the work mode becomes the server's default recording mode, forced to
     * OFFLINE_MODE when the settings say offline-only. For example, a default of ONLINE_MODE with
     * offline-only set yields OFFLINE_MODE, and a later call leaves the mode alone. The settings
     * are persisted each time, so serverSettingPrefs must exist (init first).
     */
    public synchronized void setServerSetting(LvgSettings settings2) {
        if (isFirstSettingSet) {
            mAppWorkStatus = settings2.getDefaultRecordingMode();
            if (settings2.isOfflineRecordingOnly()) {
                mAppWorkStatus = WorkStatus.OFFLINE_MODE;
            }
        }
        isFirstSettingSet = false;
        settings = settings2;
        serverSettingPrefs.setSetSettings(settings);
    }

    /**
     * Never returns null: it either returns settings or throws LvgSettingIsNull. The second global
     * lookup runs when the user-scoped lookup found nothing for an existing session.
     */
    public LvgSettings getServerSetting() {
        if (settings == null) {
            settings = getServerSettingByUserSession();
            if (settings == null) {
                settings = Settings.findSettings(null, null);
            }
            if (settings == null) {
                throw new LvgSettingIsNull();
            }
        }
        return settings;
    }

    /**
     * With a session, the user-scoped result is written to the cached field even when it is null,
     * which clears an earlier cache. Without a session, the global result is returned but not
     * cached.
     */
    public LvgSettings getServerSettingByUserSession() {
        Session session = SessionPrefs.getSession();

        if (session == null) {
            return Settings.findSettings(null, null);
        }
        settings = Settings.findSettings("user", session.getId());
        return settings;
    }

    /**
     * A successful global lookup is cached, so later getServerSetting calls reuse it.
     */
    public boolean isServerSettingsExist() {
        if (settings != null) {
            return true;
        }
        settings = Settings.findSettings(null, null);
        return settings != null;
    }

    /**
     * Lazily runs init, unlike methods that read appSettingPrefs directly and would throw
     * NullPointerException before init.
     */
    public AppSettingPrefs getAppSetting() {
        if (appSettingPrefs == null) {
            init();
        }
        return appSettingPrefs;
    }


    public void setSelfServiceDetailsOpened(boolean isSelfServiceDetailsOpened) {
        this.isSelfServiceDetailsOpened = isSelfServiceDetailsOpened;
    }

    public boolean isSelfServiceDetailsOpened() {
        return isSelfServiceDetailsOpened;
    }


    public static Debug getDebug() {
        return Debug.getInstance();
    }

    public boolean isProduction() {
        return isProduction;
    }

    /**
     * Treats both STAGING and BETA as staging; lvgConf must be set.
     */
    public boolean isStagingEnvironment() {
        return LvgConf.Environment.STAGING == lvgConf.getEnvironment()
                || LvgConf.Environment.BETA == lvgConf.getEnvironment();
    }

    public void setProduction(boolean production) {
        this.isProduction = production;
    }

    /**
     * Null is mapped to an empty string so callers can concatenate or compare without a null
     * check.
     */
    public String getPackageName() {
        return mPackageName == null ? "" : mPackageName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public String getVersionCode() {
        return mVersionCode == null ? "" : mVersionCode;
    }

    public void setVersionCode(String versionCode) {
        this.mVersionCode = versionCode;
    }

    public boolean isValidAPIVersion() {
        return isValidAPIVersion;
    }

    public void setValidAPIVersion(boolean validAPIVersion) {
        this.isValidAPIVersion = validAPIVersion;
    }

    public long getLastSyncTime() {
        return mLastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.mLastSyncTime = lastSyncTime;
    }


    /**
     * Records the stream start time in preferences; requires init.
     */
    public void startDemonstration() {
        appSettingPrefs.setBeginStreamTime(System.currentTimeMillis());
    }

    /**
     * Clears the in-memory video and the stored ID, and records the end time that
     * isValidDemonstration measures from.
     */
    public void stopDemonstration() {
        video = null;
        appSettingPrefs.setID("");
        appSettingPrefs.setEndStreamTime(System.currentTimeMillis());
    }

    /**
     * Reads the demonstration field, not getDemonstration, so a demonstration that exists only in
     * preferences counts as absent. Valid means within 300000 ms of the stored end time: ended at
     * T and checked at T+240000 gives true, at T+360000 gives false.
     */
    public boolean isValidDemonstration() {
        if (demonstration == null)
            return false;
        long ticketEndDemoTime = appSettingPrefs.getEndStreamTime();
        return ((System.currentTimeMillis() - ticketEndDemoTime) <= 300000); // 5minutes
    }


    /**
     * On first use the demonstration is rebuilt from the JSON in preferences and cached. Null is
     * returned when nothing is stored.
     */
    public Demonstration getDemonstration() {
        if (demonstration == null) {
            final String demoJson = appSettingPrefs.getDemonstration();
            if (demoJson == null) {
                return null;
            }
            demonstration = gson.fromJson(demoJson, Demonstration.getTypeToken());
        }
        return demonstration;
    }

    /**
     * Persists the demonstration as JSON, or stores null to clear it. The video is reset because
     * it belonged to the previous demonstration.
     */
    public void setDemonstration(Demonstration demonstration) {
        this.demonstration = demonstration;
        String demonstrationSerialized = null;
        if (demonstration != null) {
            demonstrationSerialized = gson.toJson(demonstration, Demonstration.getTypeToken());
        }
        appSettingPrefs.setDemonstration(demonstrationSerialized);
        video = null;
    }

    public Video getVideo() {
        return video;
    }

    /**
     * The argument must be non-null, because it is stamped with the current time right after being
     * stored.
     */
    public void setVideo(Video video) {
        this.video = video;
        video.setCreateDate(System.currentTimeMillis());
    }

    public boolean isCall() {
        return isCall;
    }

    public AudioStatusEnum getGlobalAudioStatus() {
        return globalAudioStatus;
    }

    /**
     * A globally disabled status wins over the per-mode value.
     */
    public AudioStatusEnum getOfflineAudioStatus() {
        if (globalAudioStatus == AudioStatusEnum.DISABLE_AUDIO)
            return globalAudioStatus;

        return offlineAudioStatus;
    }


    public void setOfflineAudioStatus(AudioStatusEnum offlineAudioStatus) {
        this.offlineAudioStatus = offlineAudioStatus;
    }

    public AudioStatusEnum getOnlineAudioStatus() {

        if (globalAudioStatus == AudioStatusEnum.DISABLE_AUDIO)
            return globalAudioStatus;

        return onlineAudioStatus;
    }

    public void setOnlineAudioStatus(AudioStatusEnum onlineAudioStatus) {
        this.onlineAudioStatus = onlineAudioStatus;
    }

    /**
     * Maps true to RECORDING and false to DISABLE_AUDIO, but only when audio is not globally
     * disabled. A channel already at DISABLE_AUDIO is left as is. So with online RECORDING and
     * offline DISABLE_AUDIO, passing true leaves offline disabled, and only setOfflineAudioStatus
     * can re-enable it.
     */
    public void updateIsAudioEnable(boolean isAudioEnabled) {

        AudioStatusEnum audioStatusEnum = isAudioEnabled ? AudioStatusEnum.RECORDING : AudioStatusEnum.DISABLE_AUDIO;
        if (globalAudioStatus != AudioStatusEnum.DISABLE_AUDIO) {
            if (onlineAudioStatus != AudioStatusEnum.DISABLE_AUDIO)
                onlineAudioStatus = audioStatusEnum;

            if (offlineAudioStatus != AudioStatusEnum.DISABLE_AUDIO)
                offlineAudioStatus = audioStatusEnum;
        }
    }

    public boolean isStreaming() {
        return isStreaming;
    }

    public void setStreaming(boolean isStreaming) {
        this.isStreaming = isStreaming;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }

    /**
     * Returns the same flag as isCall.
     */
    public boolean isGSMCallActive() {
        return isCall;
    }

    /**
     * The audit start or stop entry is written only on a change. Calling true twice logs one
     * start, and a following false logs one stop.
     */
    public void setGSMCallAsActive(boolean val) {
        if (isCallLast != val) {
            if (val)
                AuditMobileConnectivityLog.startPhoneCall();
            else
                AuditMobileConnectivityLog.stopPhoneCall();
            isCallLast = val;
        }
        this.isCall = val;
    }

    public StreamQualityMode getStreamQualityMode() {
        return mStreamQualityMode;
    }

    /**
     * Converts the current mode to the older streaming library's enum through Quality.cast.
     */
    public com.zalrotia.old_streaming_library.helpers.online.quality.StreamQualityMode getOldStreamQualityMode() {
        return Quality.cast(mStreamQualityMode);
    }

    public void setStreamQualityMode(StreamQualityMode mode) {
        this.mStreamQualityMode = mode;
    }

    /**
     * Re-reads the HD snapshot quality from the server settings on every call and caches it in
     * mCompressLevel before returning it.
     */
    public int getCompressLevel() {
        final LvgSettings serverSetting = getServerSetting();
        if (serverSetting != null) {
            mCompressLevel = serverSetting.getSnapshotQualityHd();
        } else {
            mCompressLevel = 95;
        }
        return mCompressLevel;
    }

    /**
     * Any value set here is replaced on the next getCompressLevel call.
     */
    @Deprecated
    public void setCompressLevel(int val) {
        this.mCompressLevel = val;
    }

    public Size getSnapshotSize() {
        return getServerSetting().getSnapshotQuality();
    }

    /**
     * Builds a new Quality object on each call, with a fixed first argument of 30 and the width
     * and height from the server video-quality size.
     */
    public com.zalrotia.sdk.helpers.online.quality.Quality getVideoQuality() {
        final Size size = getServerSetting().getVideoQuality();
        return new com.zalrotia.sdk.helpers.online.quality.Quality(30, size.getWidth(), size.getHeight());
    }

    public static boolean isWebRTCDisabled() {
        return !isWebRTCEnabled();
    }

    /**
     * Static shortcut through the singleton; it throws LvgSettingIsNull when no settings can be
     * found.
     */
    public static boolean isWebRTCEnabled() {
        return getInstance().getServerSetting().getWebRtcAvailability();
    }

    public boolean getWebRtcAvailability() {
       return getServerSetting().getWebRtcAvailability();

    }

    /**
     * The unit of the selected ticket takes precedence over the server setting. A ticket with
     * "imperial" returns false even if the server says "metric", and with no ticket unit the
     * server value is compared.
     */
    public boolean isMetricEnabled() {
        Claims ticket = Claims.getSelectedCurrentTicket();
        if (ticket != null && ticket.getMeasurementsSystemUnit() != null)
            return ticket.getMeasurementsSystemUnit().equals("metric");
        else if (getServerSetting() != null)
            return getServerSetting().getMeasurementsSystemUnit().equals("metric");
        else return false;
    }

    public void setArScreenActive(boolean arScreenActive) {
        isArScreenActive = arScreenActive;
    }

    public boolean isArScreenActive() {
        return isArScreenActive;
    }

    /**
     * Only exactly 640x480 maps to MEDIUM. Any other size, such as 1280x720, maps to HIGH.
     */
    public Publisher.CameraCaptureResolution getVideoQualityAsCameraCaptureResolution() {
        if (getVideoQuality().width == 640
                && getVideoQuality().height == 480) {
            return Publisher.CameraCaptureResolution.MEDIUM;
        }
        return Publisher.CameraCaptureResolution.HIGH;
    }

    /**
     * The BASE library variant always reports ONLINE_MODE, whatever mode is stored.
     */
    public WorkStatus getAppWorkStatus() {
        if (getInstance().getAppType() == LibraryVariants.BASE)
            return WorkStatus.ONLINE_MODE;
        return mAppWorkStatus;
    }

    /**
     * Throws a RuntimeException when ONLINE_MODE is requested while the server allows offline
     * recording only, unless lvgConf forces manual switching. It needs lvgConf and server
     * settings, and a change is logged before that check.
     */
    public void setAppWorkStatus(WorkStatus status) {
        if (mAppWorkStatus != status) {
            Log.d(TAG, "Change work status from:" + mAppWorkStatus.name() + " to " + status.name());
        }
        if (!getLvgConf().isForceManualSwitchRecordMode()
                && getServerSetting().isOfflineRecordingOnly()
                && status == WorkStatus.ONLINE_MODE) {
            throw new RuntimeException("Offline mode allow only, try set online mode");
        }

        mAppWorkStatus = status;
    }

    /**
     * Every read and write of the flashlight flag is logged.
     */
    public boolean isFlashlight() {
        Log.d(TAG + " isFlashlight ->" + isFlashlight.get());
        return isFlashlight.get();
    }

    public void setIsFlashlight(boolean val) {
        Log.d(TAG + " setIsFlashlight ->" + val);
        isFlashlight.set(val);
    }

    public int getBatteryLevel() {
        return mBatteryLevel.get();
    }

    public void setBatteryLevel(int level) {
        mBatteryLevel.set(level);
    }

    public boolean isBatteryCharging() {
        return isBatteryCharging;
    }

    public void setBatteryCharging(boolean batteryCharging) {
        isBatteryCharging = batteryCharging;
    }

    /**
     * Delegates to preferences, so init must have run.
     */
    public Long getCurrentTicketId() {
        return appSettingPrefs.getTicketId();
    }

    public void setCurrentTicketId(Long ticketId) {
        appSettingPrefs.setTicketId(ticketId);
    }


    public LvgConf getLvgConf() {
        return lvgConf;
    }

    public void setLvgConf(LvgConf config) {
        this.lvgConf = config;
    }

    public enum SnapshotBehavior {
        SNAPSHOT_IN_BACKGROUND, PAUSE_FOR_SNAPSHOT
    }

    /**
     * The last value set here is kept in voipStatus and can be re-posted with
     * repeatLastVoipStatus.
     */
    public enum VOIPStatus {
        unexpected, onConnecting, onConnected, onDisconnected, onDisconnectedError, receivePresenceEvents
    }

    public void updateCheckInTimestamp() {
        appSettingPrefs.setLastCheckInTime(System.currentTimeMillis());
    }

    /**
     * A stored time of 0 means no check-in yet, so the result is false. Otherwise it is true once
     * the elapsed time passes the settings timeout: a 600000 ms timeout with the last check-in at
     * T gives true at T+700000. It reads the settings field directly, so settings must already be
     * loaded.
     */
    public boolean isExpireCheckInTimestamp() {
        return appSettingPrefs.getLastCheckInTime() != 0
                && (System.currentTimeMillis() - appSettingPrefs.getLastCheckInTime() > settings.getCheckInTimeoutMs());
    }

    /**
     * Comes from a static configuration constant, not from server settings.
     */
    public LibraryVariants getAppType() {
        return LvgAppTypeSettings.LIBRARY_VARIANT;
    }

    /**
     * The pool is created on the first submission. The returned Future can be used to wait for or
     * cancel the task.
     */
    public static Future submit(Runnable runnable) {
        if (service == null) {
            service = Executors.newCachedThreadPool();
        }
        return service.submit(runnable);

    }

    public void setOfflineLastRecord(long time) {
        appSettingPrefs.setOfflineLastRecord(time);
    }


    /**
     * Synchronized so the timer value written by one thread is seen by readers on other threads.
     */
    public synchronized int getVideoTimerValue() {
        return videoTimerValue;
    }

    public synchronized void setVideoTimerValue(int videoTimer) {
        this.videoTimerValue = videoTimer;

    }

    /**
     * True only for the same claim id and while updateAt plus 300000 ms is still in the future.
     * Updated at T, a check at T+100000 for that claim gives true, and any other claim gives
     * false.
     */
    public boolean isOfflineDemonstrationValid(final Claims claims) {
        if (offlineDemonstration == null)
            return false;
        return offlineDemonstration.getClaims().getId().equals(claims.getId())
                && (System.currentTimeMillis() < (offlineDemonstration.getUpdateAt().getTime() + 300000));
    }

    /**
     * No current demonstration creates a new one. The same claim within 300000 ms of the last
     * update reuses it, refreshing updateAt and saving, which restarts the window. Any other case
     * replaces it with a new local demonstration without stopping the old one.
     */
    public Demonstrations startOfflineDemonstration(final Claims claims) {
        if (offlineDemonstration == null) {
            offlineDemonstration = Demonstrations.createLocalDemonstration(claims);
            return offlineDemonstration;
        }
        if (offlineDemonstration.getClaims().getId().equals(claims.getId())
                && (System.currentTimeMillis() < (offlineDemonstration.getUpdateAt().getTime() + 300000))) {
            offlineDemonstration.setUpdateAt(new Date());
            offlineDemonstration.save();
            return offlineDemonstration;
        } else {
            offlineDemonstration = Demonstrations.createLocalDemonstration(claims);
            return offlineDemonstration;
        }
    }

    /**
     * @deprecated Claims seems isn't need : investigate
     */
    @Deprecated
    public Demonstrations stopOfflineDemonstration(Claims claims) {
        // Same steps as the no-argument overload; the claims argument is not read.
        if (offlineDemonstration != null) {
            offlineDemonstration.setUpdateAt(new Date());
            offlineDemonstration.save();
        }
        return offlineDemonstration;
    }

    /**
     * Stamps updateAt with the current time and saves, so the five-minute reuse window in
     * startOfflineDemonstration counts from the stop. Null is returned when nothing is active.
     */
    public Demonstrations stopOfflineDemonstration() {
        if (offlineDemonstration != null) {
            offlineDemonstration.setUpdateAt(new Date());
            offlineDemonstration.save();
        }
        return offlineDemonstration;
    }


    /**
     * After clearing, the next startOfflineDemonstration always creates a new demonstration.
     */
    public void clearOfflineDemonstration() {
        offlineDemonstration = null;
    }

    /**
     * The upload and audit clients are read and written under the instance lock.
     */
    public synchronized void setAwsUploadClient(AmazonS3 client) {
        awsUploadClient = client;
    }

    public synchronized AmazonS3 getAwsUploadClient() {
        return awsUploadClient;
    }

    public synchronized void setAwsAuditClient(AmazonS3 client) {
        awsAuditClient = client;
    }

    public synchronized AmazonS3 getAwsAuditClient() {
        return awsAuditClient;
    }

    public boolean isStreamActivityOpen() {
        return isStreamActivityOpen;
    }

    public void streamActivityOpen() {
        isStreamActivityOpen = true;
    }

    public void streamActivityClose() {
        isStreamActivityOpen = false;
    }

    public BaseDeepLink getBaseDeepLink() {
        return baseDeepLink;
    }

    public void setBaseDeepLink(BaseDeepLink baseDeepLink) {
        this.baseDeepLink = baseDeepLink;
    }


    public boolean isSnapshoterBusy() {
        return isSnapshoterBusy.get();
    }

    public void setSnapshoterBusy(boolean enable) {
        isSnapshoterBusy.set(enable);
    }

    /**
     * Returns null when there is no demonstration, which getDemonstration may load from
     * preferences. Otherwise the snapshoter state is always READY, and the flashlight and GPS
     * states are ON or OFF from the current flag and the location manager.
     */
    public RemoteActivationRequest getRemoteActivationRequest() {
        final boolean status = LvgLocationManager.isEnabledGPS();
        final boolean isFlashlightEnable = isFlashlight();
        if (getDemonstration() != null) {
            return new RemoteActivationRequest.Builder()
                    .demonstrationId(getDemonstration().getId())
                    .remoteActivation(new RemoteActivation.Builder()
                            .state(new RemoteActivationState.Builder()
                                    .snapshoter("READY")
                                    .flashlight(isFlashlightEnable ? "ON" : "OFF")
                                    .gps(status == false ? "OFF" : "ON")
                                    .build())
                            .build())
                    .build();
        }
        return null;
    }

    public boolean isPitchGauge() {
        return isPitchGauge.get();
    }

    public void setIsPitchGauge(boolean enable) {
        isPitchGauge.set(enable);
    }

    public synchronized void setCurrentUploadFile(UploadFiles file) {
        uploadFiles = file;
    }

    /**
     * Compares ids with longValue because comparing two boxed Long objects with == tests identity.
     * A null file or null id on either side gives false.
     */
    public synchronized boolean isUploadFileRecording(UploadFiles file) {
        if (uploadFiles != null && file != null) {
            if (uploadFiles.getId() != null && file.getId() != null) {
                if (uploadFiles.getId().longValue() == file.getId().longValue())
                    return true;
            }
        }
        return false;
    }

    public StreamActivityResult getStreamActivityResult() {
        return streamActivityResult;
    }

    public void setStreamActivityResult(StreamActivityResult res) {
        streamActivityResult = res;
    }

    public boolean isOnlineDataUploading() {
        return isOnlineDataUploading.get();
    }

    public void setOnlineDataUploading(boolean enable) {
        isOnlineDataUploading.set(enable);
    }

    public boolean isOfflineDataUploading() {
        return isOfflineDataUploading.get();
    }

    public void setOfflineDataUploading(boolean enable) {
        isOfflineDataUploading.set(enable);
    }

    /**
     * True while either the online or the offline upload flag is set.
     */
    public synchronized boolean isUploading() {
        return (isOfflineDataUploading.get() || isOnlineDataUploading.get());
    }

    public boolean isVOIPCall() {
        return isVOIPCall.get();
    }

    public void setVOIPCall(boolean enable) {
        isVOIPCall.set(enable);
    }


    /**
     * The deep link is persisted in preferences, so it survives a restart of the process.
     */
    public String getUriDeepLink() {
        return appSettingPrefs.getUriDeeplink();
    }

    public void setUriDeepLink(String uri) {
        appSettingPrefs.setUriDeeplink(uri);
    }

    /**
     * A stored 0 means unset. The first call records the current time and persists it, so later
     * calls return that same first-start date, formatted as yyyy-MM-dd HH:mm:ss.
     */
    public String getAppFirstStartDateAsString() {
        long date = appSettingPrefs.getFirstStartDateAsLong();
        if (date == 0) {
            date = System.currentTimeMillis();
            appSettingPrefs.setFirstStartDateAsLong(date);
        }
        return DateUtilities.getLongDateAsString("yyyy-MM-dd HH:mm:ss", date);
    }

    /**
     * A stored 0 is reported as "never" instead of a formatted date.
     */
    public String getFcmLastCommandDateAsString() {
        long date = appSettingPrefs.getFcmLastCommandDateAsLong();
        if (date == 0) {
            return "never";
        }
        return DateUtilities.getLongDateAsString("yyyy-MM-dd HH:mm:ss", date);
    }

    /**
     * Null is mapped to an empty string.
     */
    public String getFcmLastCommandType() {
        String string = appSettingPrefs.getFcmLastCommandType();
        if (string == null) {
            return "";
        } else {
            return string;
        }
    }

    public String getFcmLastVoipDateAsString() {
        long date = appSettingPrefs.getFcmLastVoipDate();
        if (date == 0) {
            return "never";
        }
        return DateUtilities.getLongDateAsString("yyyy-MM-dd HH:mm:ss", date);
    }

    /**
     * The type is always stored, but the timestamp is updated only for a non-null type, so
     * clearing the type keeps the previous date.
     */
    public void setFcmLastCommand(String commandType) {
        appSettingPrefs.setFcmLastCommandType(commandType);
        if (commandType != null)
            appSettingPrefs.setFcmLastCommandDateAsLong(System.currentTimeMillis());
    }

    public void setFcmLastVoip() {
        appSettingPrefs.setFcmLastVoipDate(System.currentTimeMillis());
    }

    public boolean isManualManualStoppedRecord() {
        return this.isManualStoppedRecord;
    }

    public void setManualStoppedRecord(boolean manualStoppedRecord) {
        isManualStoppedRecord = manualStoppedRecord;
    }

    public DeviceName.DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceName.DeviceInfo deviceName) {
        this.deviceInfo = deviceName;
    }

    public VoipAudio getVoipAudio() {
        return voipAudio;
    }

    public void setVoipAudio(VoipAudio voipAudio) {
        this.voipAudio = voipAudio;
    }

    public boolean isNeedStartStreamForAR() {
        return isNeedStartStreamForAR;
    }

    public void setNeedStartStreamForAR(boolean needStartStreamForAR) {
        isNeedStartStreamForAR = needStartStreamForAR;
    }

    public boolean isNeedChooseDemoFlow() {
        return isNeedChooseDemoFlow;
    }

    public void setNeedChooseDemoFlow(boolean needChooseDemoFlow) {
        isNeedChooseDemoFlow = needChooseDemoFlow;
    }

    public VOIPStatus getVoipStatus() {
        return voipStatus;
    }

    public void setVoipStatus(VOIPStatus status) {
        voipStatus = status;
    }

    /**
     * Posts the current status on the default EventBus again, so subscribers registered after the
     * original post can receive it.
     */
    public void repeatLastVoipStatus() {
        EventBus.getDefault().post(getVoipStatus());
    }


    /**
     * The map is stored as JSON keyed by the decimal text of the ticket id, so ticket 42 is looked
     * up as "42". Null is returned for empty JSON, a missing key or a null value; otherwise the
     * string is parsed with the server date format.
     */
    public Date getInspectionDateTimeForTicket(int ticketId) {
        final String ticketKey = ticketId + "";
        String json = getAppSetting().getInspectionDatetimeMapAsJson();
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        final Type typeToken = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> value = BaseModel.getGson().fromJson(json, typeToken);
        if (value.containsKey(ticketKey)) {
            String dateString = value.get(ticketKey);
            if (dateString == null) {
                return null;
            }
            return DateUtils.parseDateFromServerFormat(dateString);
        }

        return null;
    }


    /**
     * Read-modify-write of the whole JSON map. A null ticket id is ignored, an empty or
     * unparsable-to-null map is replaced by a new one, and an existing entry for the ticket is
     * overwritten.
     */
    public void storeInspectionDatetimeForTicket(Integer ticketId, String inspectionPerformedDatetime) {
        if (ticketId == null) return;
        final String ticketKey = ticketId + "";
        Map<String, String> inspectionDatesMap = null;
        String json = getAppSetting().getInspectionDatetimeMapAsJson();
        final Type typeToken = new TypeToken<Map<String, String>>() {
        }.getType();

        if (!TextUtils.isEmpty(json)) {
            inspectionDatesMap = BaseModel.getGson().fromJson(json, typeToken);
        }

        if (inspectionDatesMap == null) {
            inspectionDatesMap = new HashMap<>();
        }
        inspectionDatesMap.put(ticketKey, inspectionPerformedDatetime);

        final String serializedMap = BaseModel.getGson().toJson(inspectionDatesMap, typeToken);
        getAppSetting().setInspectionDatetimeMapAsJson(serializedMap);
    }


    /**
     * Remembers the remote id a locally created claim got after an update.
     */
    public void storeRecentlyUpdatedClaims(int localClaimId, int remoteClaimId) {
        // A second store for the same local id replaces the previously recorded remote id.
        if (recentlyUpdatedClaims == null) {
            recentlyUpdatedClaims = new HashMap<>();
        }
        recentlyUpdatedClaims.put(localClaimId, remoteClaimId);
    }

    /**
     * Matches an id used either as a local key or as a stored remote value. After storing 5 to
     * 120, both 5 and 120 give true and 7 gives false.
     */
    public boolean isClaimRecentlyUpdated(int iClaimId) {
        if (recentlyUpdatedClaims == null || recentlyUpdatedClaims.isEmpty()) {
            return false;
        }
        if (recentlyUpdatedClaims.containsKey(iClaimId) && recentlyUpdatedClaims.get(iClaimId) != null) {
            return true;
        }

        for (Map.Entry<Integer, Integer> integerIntegerEntry : recentlyUpdatedClaims.entrySet()) {
            if (iClaimId == integerIntegerEntry.getValue())
                return true;
        }
        return false;
    }


    /**
     * Returns the remote id mapped to the local id, or -1 when nothing was stored for it.
     */
    public int getNewRemoteIdFromRecentlyUpdatedClaim(int localClaimId) {
        if (recentlyUpdatedClaims == null || !recentlyUpdatedClaims.containsKey(localClaimId))
            return -1;
        Integer val = recentlyUpdatedClaims.get(localClaimId);
        if (val != null) {
            return val;
        }
        return -1;
    }

    public String getWrongAppVersionName() {
        return wrongAppVersionName;
    }

    public void setWrongAppVersionName(String wrongVersionCode) {
        this.wrongAppVersionName = wrongVersionCode;
    }

    /**
     * Parses a WIDTHxHEIGHT string and takes the part before the first "x", so "1280x720" gives
     * 1280. Null or no "x" gives 1080, and a non-numeric part throws NumberFormatException.
     */
    public int getSnapshotWidth() {
        String resolution = getServerSetting().getSnapshotResolutionHd();
        if (resolution != null && resolution.contains("x")) {
            final int index = resolution.indexOf("x");
            return Integer.parseInt(resolution.substring(0, index));
        }
        return 1080;
    }

    /**
     * Takes the part after the first "x", so "1280x720" gives 720. Null or no "x" gives 1920, and
     * a non-numeric part throws NumberFormatException.
     */
    public int getSnapshotHeight() {
        String resolution = getServerSetting().getSnapshotResolutionHd();
        if (resolution != null && resolution.contains("x")) {
            final int index = resolution.indexOf("x");
            return Integer.parseInt(resolution.substring(index + 1));
        }
        return 1920;
    }


}
