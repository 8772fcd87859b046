/*
 * Builds one audit record whose fields Gson writes out under the snake_case keys given by
 * @SerializedName, and @Expose marks them for Gson setups that serialize only exposed fields.
 * create() fills the device, application, location, network, ticket/tenant and activity-status
 * fields from App's context, CommonSingleton, CommonUtils, AuditUtils and LvgLocationManager. The
 * caller then adds the event-specific fields through the chained setters, each of which returns
 * this. Fields that nothing sets stay null, except the four status strings, which start as
 * "inactive" and change to "active" only when the singleton reports that activity.
 */
package com.zalrotia.sdk.log.audit3;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.constants.SDKVariants;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.exceptions.LvgSettingIsNull;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.jaredrummler.android.device.DeviceName;
import com.zalrotia.sdk2.App;
import com.zalrotia.sdk2.utils.LvgAppTypeSettings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public class JSONAudit {

    /**
     * Left null by create(). Only objectId() sets it, which also holds for objectType, eventType,
     * eventStatus, level, type, message, reason and qualityResult.
     */
    @Expose
    @SerializedName("item_id")
    private String objectId;
    @Expose
    @SerializedName("item_type")
    private String objectType;
    @Expose
    @SerializedName("event")
    private String eventType;
    @Expose
    @SerializedName("event_status")
    private String eventStatus;
    @Expose
    @SerializedName("level")
    private String level;
    @Expose
    @SerializedName("created_at")
    private String createdAt;
    @Expose
    @SerializedName("application_installation_uuid")
    private String applicationInstallationUuid;
    @Expose
    @SerializedName("application_name")
    private String applicationName;
    @Expose
    @SerializedName("application_package")
    private String applicationPackage;
    @Expose
    @SerializedName("application_version")
    private String applicationVersion;
    @Expose
    @SerializedName("device_name")
    private String deviceName;
    @Expose
    @SerializedName("device_model")
    private String deviceModel;
    @Expose
    @SerializedName("device_uuid")
    private String deviceUuid;
    @Expose
    @SerializedName("device_os_name")
    private String deviceOsName;
    @Expose
    @SerializedName("device_os_version")
    private String deviceOsVersion;
    @Expose
    @SerializedName("ip_address")
    private String ipAddress;

    // if device offline
    @Expose
    @SerializedName("offline_info")
    private boolean isOffline;
    /**
     * Filled by create() from AuditUtils at the same point as createdAt, so both describe the
     * moment the record was built.
     */
    @Expose
    @SerializedName("created_at_local")
    private String createdAtLocal;

    @Expose
    @SerializedName("reason")
    private String reason;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("message")
    private String message;
    /**
     * Stays null in the SELFSERVICE SDK variant, because create() skips AuditUtils.getUserId()
     * there.
     */
    @Expose
    @SerializedName("user_id")
    private Integer userId;
    /**
     * Null unless a valid demonstration has a nonzero ticket id, or a PRO app has a selected claim
     * that is not local.
     */
    @Expose
    @SerializedName("item_ticket_id")
    private Integer itemTicketId;
    @Expose
    @SerializedName("item_tenant_id")
    private Integer itemTenantId;
    @Expose
    @SerializedName("network_carrier")
    private String networkCarrier;
    @Expose
    @SerializedName("network_type")
    private String networkType;
    @Expose
    @SerializedName("device_orientation")
    private String deviceOrientation;
    @Expose
    @SerializedName("device_battery_status")
    private Integer deviceBatteryStatus;
    @Expose
    @SerializedName("data")
    private String data;
    @Expose
    @SerializedName("latitude")
    private Double latitude;
    @Expose
    @SerializedName("longitude")
    private Double longitude;
    /**
     * Holds one of the AuditState strings. create() switches it to "active" when the singleton
     * reports a VoIP call.
     */
    @Expose
    @SerializedName("voip_status")
    private String voipStatus = "inactive";

    /**
     * defines web socket connection error while audio/photo uploading or video streaming
     */
    @Expose
    @SerializedName("connect_to_wowza_server")
    private String connectToWOWZAServer;

    @Expose
    @SerializedName("connect_to_http_server")
    private String connectToHttpServer;

    @Expose
    @SerializedName("video_bitrate")
    private Double videoBitrate;

    @Expose
    @SerializedName("video_frame_rate")
    private Integer videoFrameRate;

    @Expose
    @SerializedName("video_resolution")
    private String videoResolution;
    /**
     * Set only when the stream info reports a duration other than -1.0.
     */
    @Expose
    @SerializedName("video_duration")
    private Double videoDuration;
    @Expose
    @SerializedName("video_data_sent")
    private Double videoDataSent;
    @Expose
    @SerializedName("video_audio_channels")
    private Integer videoAudioChannels;


    @Expose
    @SerializedName("video_audio_bitrate")
    private Integer videoAudioBitrate;

    @Expose
    @SerializedName("video_audio_recording_status")
    private Integer videoAudioRecordingStatus;

    @Expose
    @SerializedName("photo_size")
    private Double photoSize;

    /**
     * Starts as "inactive", as do uploadingStatus and videoStreamStatus below. create() flips each
     * to "active" from its own singleton flag.
     */
    @Expose
    @SerializedName("phone_call_status")
    private String phoneCallStatus = "inactive";

    @Expose
    @SerializedName("uploading_status")
    private String uploadingStatus = "inactive";

    @Expose
    @SerializedName("video_stream_status")
    private String videoStreamStatus = "inactive";

    @Expose
    @SerializedName("video_demonstration_code")
    private String videoDemonstrationCode;

    @Expose
    @SerializedName("video_quality_type")
    private String videoQualityType;

    @Expose
    @SerializedName("speedtest_upload_speed")
    private String speedtestUploadSpeed;

    @Expose
    @SerializedName("quality_result")
    private String qualityResult;

    @Expose
    @SerializedName("file_size")
    private String fileSize;

    @Expose
    @SerializedName("file_checksum")
    private String fileChecksum;

    @Expose
    @SerializedName("photo_resolution")
    private String photoResolution;

    @Expose
    @SerializedName("speedtest_connect_to_wowza_server")
    private Boolean speedtestConnectToWowzaServer;

    @Expose
    @SerializedName("speedtest_quality_result")
    private String speedtestQualityResult;


    /**
     * Gives only the field initializer defaults. create() is what fills the device and context
     * data.
     */
    public JSONAudit() {
        super();
    }

    /**
     * Gets all required data and route it to the property of the JSONAudit
     *
     * @return new JSONAudit
     */
    public static JSONAudit create() {

        // This context is passed to the DeviceName request and to the carrier and network-type
        // lookups further down.
        Context context = App.getContext();

        JSONAudit JSONAudit = new JSONAudit();

        // auto filling
        JSONAudit.createdAt = AuditUtils.getCreatedAt();
        JSONAudit.createdAtLocal = AuditUtils.getCreatedAtLocal();
        JSONAudit.applicationInstallationUuid = CommonUtils.getDeviceUUID();
        JSONAudit.applicationName = CommonUtils.getAppName();
        JSONAudit.applicationPackage = CommonUtils.getAppInfo().packageName;
        JSONAudit.applicationVersion = String.format(Locale.US, "%s",
                CommonUtils.getAppInfo().versionName);

        // Non-production builds append the versionCode, so versionName "1.4" with versionCode 57
        // becomes "1.4 (57)".
        if (!CommonSingleton.getInstance().isProduction()) {
            JSONAudit.applicationVersion = String.format(Locale.US, "%s (%d)",
                    JSONAudit.applicationVersion,
                    CommonUtils.getAppInfo().versionCode);
        }

        // default device model and name from 'Build'
        JSONAudit.deviceName = Build.MODEL;
        // Build.MODEL is the fallback for both name and model until the singleton has cached
        // DeviceName info.
        JSONAudit.deviceModel = Build.MODEL;

        // if device info wasn't received (e.g. 'Build' info was set)
        if (CommonSingleton.getInstance().getDeviceInfo() == null) {
            // update device info
            DeviceName.with(context).request((info, error) -> {
                // Info is cached only on success. If the callback runs after request() returns,
                // this record keeps Build.MODEL and later records pick up the cached info through
                // the check below.
                if (error == null) {
                    CommonSingleton.getInstance().setDeviceInfo(info);
                }
            });
        }
        // otherwise we already have device info from 'DeviceName'
        if (CommonSingleton.getInstance().getDeviceInfo() != null) {
            // The name comes from getName() and the model from the model field, so the two values
            // can differ once the info is cached.
            JSONAudit.deviceName = CommonSingleton.getInstance().getDeviceInfo().getName();
            JSONAudit.deviceModel = CommonSingleton.getInstance().getDeviceInfo().model;
        }

        // This is the Android id, which is a different value from applicationInstallationUuid set
        // above through getDeviceUUID().
        JSONAudit.deviceUuid = CommonUtils.getAndroidUid();

        JSONAudit.deviceOsName = "Android";
        JSONAudit.deviceOsVersion = CommonUtils.getDeviceOSVersion();

        JSONAudit.deviceOrientation = CommonUtils.getOrientation();
        JSONAudit.deviceBatteryStatus = CommonSingleton.getInstance().getBatteryLevel();

        final LatLng currentLocation = LvgLocationManager.getCurrentLocationAsLatLng();

        // Without a current location, latitude and longitude stay null.
        if (currentLocation != null) {
            // Both coordinates are rounded HALF_UP to 6 decimal places, e.g. 52.3702157 becomes
            // 52.370216.
            JSONAudit.latitude = round(currentLocation.latitude, 6);
            JSONAudit.longitude = round(currentLocation.longitude, 6);
        }


        JSONAudit.networkCarrier = AuditUtils.getCarrierName(context);
        JSONAudit.networkType = AuditUtils.getNetworkType(context);

        JSONAudit.ipAddress = AuditUtils.getIpAddress();

        // A valid demonstration takes precedence. Server settings and the selected claim are read
        // only when there is none.
        if (CommonSingleton.getInstance().getDemonstration() != null
                && CommonSingleton.getInstance().isValidDemonstration()) {
            // A ticket id of 0 counts as unset and leaves itemTicketId null. The tenant id below
            // is handled the same way.
            if (CommonSingleton.getInstance().getDemonstration().getTicketId() != 0) {
                JSONAudit.itemTicketId = CommonSingleton.getInstance().getDemonstration()
                        .getTicketId();
            }
            if (CommonSingleton.getInstance().getDemonstration().getTenantId() != 0) {
                JSONAudit.itemTenantId = CommonSingleton.getInstance().getDemonstration()
                        .getTenantId();
            }
        } else {
            try {
                // getTenantId() can throw LvgSettingIsNull, and that case also ends with a null
                // tenant id.
                JSONAudit.itemTenantId = CommonSingleton.getInstance().getServerSetting() != null ?
                        CommonSingleton.getInstance().getServerSetting().getTenantId() : null;

            } catch (LvgSettingIsNull lvgSettingIsNull) {
                JSONAudit.itemTenantId = null;
            }

            // The ticket id starts null in this branch. Only the PRO path below can fill it.
            JSONAudit.itemTicketId = null;

            if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO) {
                Claims currentClaim = Claims.getSelectedCurrentTicket();

                // Local claims are skipped, so itemTicketId remains null for them.
                if (currentClaim != null && !currentClaim.isLocal()) {
                    JSONAudit.itemTicketId = currentClaim.getTicketId();
                }
            }
        }

        // userId is not sent in the selfservice variant
        if (LvgAppTypeSettings.SDK_VARIANT != SDKVariants.SELFSERVICE) {
            JSONAudit.userId = AuditUtils.getUserId();
        }

        // if streaming process is in progress then video_stream_status will be "active"
        if (CommonSingleton.getInstance().isStreaming()) {
            JSONAudit.videoStreamStatus = "active";
        }

        if (CommonSingleton.getInstance().isGSMCallActive()) {
            JSONAudit.phoneCallStatus = "active";
        }

        if (CommonSingleton.getInstance().isVOIPCall()) {
            JSONAudit.voipStatus = "active";
        }

        if (CommonSingleton.getInstance().isUploading()) {
            JSONAudit.uploadingStatus = "active";
        }

        // video duration status
        if (CommonSingleton.getStreamInfo().getDuration() != -1.0) {
            // -1.0 marks "no duration" and is compared by exact equality, so any other value,
            // including 0.0, is recorded.
            JSONAudit.videoDuration = CommonSingleton.getStreamInfo().getDuration();
        }

        final Quality videoQuality = CommonSingleton.getInstance().getVideoQuality();
        // Without a current video quality, videoResolution and videoFrameRate stay null.
        if (videoQuality != null) {
            JSONAudit.videoResolution = videoQuality.getResolution();
            JSONAudit.videoFrameRate = videoQuality.fps;
        }

        return JSONAudit;
    }

    /**
     * BigDecimal.valueOf works from Double.toString, so rounding acts on the decimal digits shown,
     * e.g. 1.0000005 with 6 places gives 1.000001. A negative place count throws
     * IllegalArgumentException, and the result is turned back into a double.
     */
    private static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Each setter assigns and returns this, so calls chain after create(), e.g.
     * create().objectType("ticket").eventType("create").
     */
    public JSONAudit objectId(String objectId) {
        this.objectId = objectId;
        return this;
    }

    public JSONAudit objectType(String objectType) {
        this.objectType = objectType;
        return this;
    }

    /**
     * Takes any String. AuditEventType defines the event names stored here.
     */
    public JSONAudit eventType(String eventType) {
        this.eventType = eventType;
        return this;
    }

    /**
     * AuditEventStatus defines the "success" and "error" values for this field.
     */
    public JSONAudit eventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
        return this;
    }

    /**
     * AuditLevel defines the "system", "tenant" and "debug" values for this field.
     */
    public JSONAudit level(String level) {
        this.level = level;
        return this;
    }

    public JSONAudit type(String type) {
        this.type = type;
        return this;
    }

    public JSONAudit message(String message) {
        this.message = message;
        return this;
    }

    /**
     * This setter and qualityResult() are the only setters for the streaming and quality fields.
     * The remaining video, photo and speedtest fields have no setter in this class.
     */
    public JSONAudit connectToWOWZAServer(String connectToWOWZAServer) {
        this.connectToWOWZAServer = connectToWOWZAServer;
        return this;
    }

    public JSONAudit qualityResult(String qualityResult) {
        this.qualityResult = qualityResult;
        return this;
    }

    /**
     * AuditStopStreamReason holds string values describing why streaming stopped.
     */
    public JSONAudit reason(String reason) {
        this.reason = reason;
        return this;
    }
}
