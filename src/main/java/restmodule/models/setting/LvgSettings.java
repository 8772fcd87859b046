/*
 * Holds per-tenant settings that Gson fills from a JSON settings payload, with each field bound to
 * a JSON key through @SerializedName and @Expose. Most accessors return a field unchanged. A few
 * derive values: string flags are compared with ENABLE, minute counts are turned into
 * milliseconds, the thumbnail resolution string is parsed with a fixed fallback, and snapshot and
 * video sizes and WebRTC availability are read through the nested androidQuality and
 * androidWebRtcAvailability objects. Field initializers act as defaults when a key is absent from
 * the payload. getTicketLabel writes its default back into the object.
 */
package restmodule.models.setting;

import android.text.TextUtils;
import android.util.Size;

import androidx.annotation.StringDef;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.enums.WorkStatus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import restmodule.models.AssistanceModel;
import restmodule.models.ticket.SourceTag;

public class LvgSettings {

    /**
     * DISABLED is the initial value of performConnectivityAudit. ENABLE is the only string that
     * the isPerformConnectivityAudit and isLiveStream... checks treat as on; a comparison with any
     * other value, including null, gives false.
     */
    public static final String DISABLED = "disabled";
    public static final String ENABLE = "enabled";
    /**
     * LIVE, PHOTO and VOIP are the values allowed by SelfServiceLiveCollaborationOptions for
     * checkSelfServiceLiveCollaboration.
     */
    public static final String LIVE = "live";
    public static final String PHOTO = "photo";
    public static final String VOIP = "voip";

    /**
     * The audit bucket is one of the two values isAWSAuditSettingReady requires. The audit
     * identity pool and region are only returned by getters and are not part of that check.
     */
    @SerializedName("audit_aws_uploading_bucket")
    @Expose
    private String auditAwsUploadingBucket;
    @SerializedName("audit_aws_identity_pool_id")
    @Expose
    private String auditAwsIdentityPoolId;
    @SerializedName("audit_aws_region")
    @Expose
    private String auditAwsRegion;

    /**
     * This field is read and written only through getUploadingAccessKey and setUploadingAccessKey.
     */
    @SerializedName("uploading_access_key")
    @Expose
    private String uploadringAccessKey;
    @SerializedName("uploading_bucket")
    @Expose
    private String uploadingBucket;
    @SerializedName("uploading_region")
    @Expose
    private String uploadingRegion;
    @SerializedName("uploading_identity_pool_id")
    @Expose
    private String uploadingIdentityPoolId;
    /**
     * The Cognito region is required by both isAWSUploadSettingReady and isAWSAuditSettingReady,
     * so when it is empty both report not ready.
     */
    @SerializedName("uploading_region_cognito")
    @Expose
    private String uploadingRegionCognito;

    @SerializedName("cloudant_api_key")
    @Expose
    @Deprecated
    private String cloudantApiKey;
    @SerializedName("cloudant_api_password")
    @Expose
    @Deprecated
    private String cloudantApiPassword;
    @SerializedName("cloudant_audit_database")
    @Expose
    @Deprecated
    private String cloudantAuditDatabase;

    /**
     * Reads androidQuality, which holds a default AndroidQuality until the "quality" key replaces
     * it.
     */
    public Size getSnapshotQuality() {
        return androidQuality.getAndroidSize().getSizeSnapshot();
    }

    @SerializedName("tenant_id")
    @Expose
    private int tenantId;
    @SerializedName("tenant_name")
    @Expose
    private String tenantName;
    @SerializedName("ticket_label")
    @Expose
    private String ticketLabel;
    @SerializedName("back_button_label")
    @Expose
    private String backButtonLabel;
    /**
     * getCheckInTimeoutMs treats this value as minutes. A missing key leaves 0, which gives a 0 ms
     * timeout.
     */
    @SerializedName("checkin_timeout")
    @Expose
    private int checkInTimeout;
    @SerializedName("account_uid_label")
    @Expose
    private String accountUIDLabel;
    @SerializedName("reference_uid_label")
    @Expose
    private String referenceUIDLabel;
    /**
     * This field and liveStreamInSelfService are raw strings. Callers see them only as booleans,
     * through a case-sensitive comparison with "enabled".
     */
    @SerializedName("live_stream_in_enterprise_appraisal")
    @Expose
    private String liveStreamInEnterpriseAppaisal;
    @SerializedName("live_stream_in_self_service")
    @Expose
    private String liveStreamInSelfService;
    @SerializedName("ticket_slug_regexp")
    @Expose
    private String ticketSlugRegex;
    /**
     * This field holds the unparsed string. getThumbnailResolution converts it into a Size on each
     * call.
     */
    @SerializedName("thumbnail_resolution")
    @Expose
    private String thumbnailResolution;
    @SerializedName("client_assistance")
    @Expose
    private List<AssistanceModel> assistanceModelList;

    /**
     * The value 12 stays in place when the payload omits device_files_sync_period.
     */
    @SerializedName("device_files_sync_period")
    @Expose
    private double deviceFilesSyncPeriod = 12;

    @SerializedName("device_low_memory_limit")
    @Expose
    private long deviceLowMemoryLimit;
    /**
     * Stored in minutes. getAssignmentTimeMs converts it, and getAssignmentTime returns it
     * unchanged.
     */
    @SerializedName("assignment_time")
    @Expose
    private long assignmentTime;
    /**
     * Boxed, so this stays null when the key is absent, and callers of getArrivalDistance must
     * handle null.
     */
    @SerializedName("arrival_distance")
    @Expose
    private Integer arrivalDistance;
    @SerializedName("source_tagging_enabled")
    @Expose
    private boolean isSourceTagsEnabled;
    /**
     * Starts as an empty list, so getSourceTags is non-null when the key is absent. The list is
     * returned directly, so changes made by callers show up here.
     */
    @SerializedName("source_tags")
    @Expose
    private List<SourceTag> sourceTags = new ArrayList<>();
    /**
     * Only the exact string "offline" affects getDefaultRecordingMode. Any other value, or null,
     * selects online mode.
     */
    @SerializedName("offline_recording_default_mode")
    @Expose
    private String offlineRecordingDefaultMode;
    @SerializedName("offline_recording_only")
    @Expose
    private boolean offlineRecordingOnly;
    @SerializedName("attachment_max_size")
    @Expose
    private long maxAttachmentSizeInBytes;
    /**
     * Both audit debounce values are boxed and stay null when absent. Their getters pass that null
     * through.
     */
    @SerializedName("audit_debounce_count")
    @Expose
    private Integer auditDebounceCount;
    @SerializedName("audit_debounce_time")
    @Expose
    private Integer auditDebounceTime;
    /**
     * Defaults to true, so live collaboration is on unless the payload sends false.
     */
    @SerializedName("live_collaboration_enabled")
    @Expose
    private boolean isLiveCollaborationEnabled = true;

    @SerializedName("ticket_report_enabled")
    @Expose
    private boolean isTicketReportEnabled;

    @SerializedName("measurements_system_unit")
    @Expose
    private String measurementsSystemUnit;
    @SerializedName("is_measurements_enabled")
    @Expose
    private boolean isMeasurementsEnabled;

    @SerializedName("measurements_mode")
    @Expose
    private String measurementsMode;

    @SerializedName("is_notes_disabled")
    @Expose
    private boolean isNotesDisabled;

    @SerializedName("is_statistic_widget_disabled")
    @Expose
    private boolean isStatisticWidgetDisabled;

    /**
     * Also defaults to true when accept_assignment_in_ea is absent.
     */
    @SerializedName(value = "accept_assignment_in_ea")
    @Expose
    private boolean isAcceptAssignmentFeatureEnabled = true;

    @SerializedName(value = "inspector_availability")
    @Expose
    private boolean isInspectorAvailabilityEnabled;

    @SerializedName(value = "is_compression_attached_photos_enabled")
    @Expose
    private boolean isCompressionAttachedPhotosEnabled;


    /**
     * Compared case-insensitively in checkSelfServiceLiveCollaboration. A null value matches no
     * option.
     */
    @SerializedName(value = "self_service_live_collaboration")
    @Expose
    private String selfServiceLiveCollaboration = null;

    //Sync Override
    @SerializedName("sync_override_enabled")
    @Expose
    private boolean syncOverrideEnabled;
    @SerializedName("sync_override_duration_enabled")
    @Expose
    private boolean syncOverrideDurationEnabled;
    @SerializedName("sync_override_duration")
    @Expose
    private Integer syncOverrideDuration;
    @SerializedName("sync_override_daily_time_enabled")
    @Expose
    private boolean syncOverrideDailyTimeEnabled;
    @SerializedName("sync_override_daily_time")
    @Expose
    private String syncOverrideDailyTime;
    //Sync Override


    @SerializedName("perform_connectivity_audit")
    @Expose
    private String performConnectivityAudit = DISABLED;

    /**
     * The default object lets getWebRtcAvailability start its chain when the key is absent.
     */
    @SerializedName("webrtc_availability")
    @Expose
    private AndroidWebRtcAvailability androidWebRtcAvailability = new AndroidWebRtcAvailability();


    /**
     * A primitive int, so a missing key reads as 0. The getter returns it boxed, and the result is
     * never null.
     */
    @SerializedName("video_bitrate_offline")
    @Expose
    private int videoBitrateOffline;

    /**
     * Uses the same androidQuality chain as getSnapshotQuality, but reads the video size instead
     * of the snapshot size.
     */
    public Size getVideoQuality() {
        return androidQuality.getAndroidSize().getSizeVideo();
    }

    /**
     * Unboxes the availability flag of the Android entry inside the webrtc_availability object.
     */
    public boolean getWebRtcAvailability() {
        return androidWebRtcAvailability.getAndroid().isAvailable();
    }

    /**
     * These legacy quality fields are still deserialized and exposed through deprecated getters.
     * Primitive ones read as 0 when absent.
     */
    @Deprecated
    @SerializedName("video_bandwidth_hd")
    @Expose
    private int videoBandwidthHd;
    @Deprecated
    @SerializedName("video_bandwidth_md")
    @Expose
    private int videoBandwidthMd;
    @Deprecated
    @SerializedName("video_bandwidth_ld")
    @Expose
    private int videoBandwidthLd;

    @Deprecated
    @SerializedName("snapshot_resolution_hd")
    @Expose
    private String snapshotResolutionHd;
    @Deprecated
    @SerializedName("snapshot_resolution_md")
    @Expose
    private String snapshotResolutionMd;
    @Deprecated
    @SerializedName("snapshot_resolution_ld")
    @Expose
    private String snapshotResolutionLd;

    @Deprecated
    @SerializedName("snapshot_behavior_hd")
    @Expose
    private String snapshotBehaviorHd;
    @Deprecated
    @SerializedName("snapshot_behavior_md")
    @Expose
    private String snapshotBehaviorMd;
    @Deprecated
    @SerializedName("snapshot_behavior_ld")
    @Expose
    private String snapshotBehaviorLd;

    @Deprecated
    @SerializedName("snapshot_quality_hd")
    @Expose
    private int snapshotQualityHd;
    @Deprecated
    @SerializedName("snapshot_quality_md")
    @Expose
    private int snapshotQualityMd;
    @Deprecated
    @SerializedName("snapshot_quality_ld")
    @Expose
    private int snapshotQualityLd;
    @Deprecated
    @SerializedName("streaming_server_host")
    @Expose
    private String streamingServerHost;
    @SerializedName("streaming_server_port")
    @Expose
    @Deprecated
    private int streamingServerPort;
    @Deprecated
    @SerializedName("heartbeat_interval")
    @Expose
    private int heartbeatInterval;

    /**
     * The nested quality settings that both getSnapshotQuality and getVideoQuality read. The
     * default instance covers a payload without a "quality" key.
     */
    @SerializedName("quality")
    @Expose
    private AndroidQuality androidQuality = new AndroidQuality();

    public String getMeasurementsMode() {
        return measurementsMode;
    }

    public void setMeasurementsMode(String measurementsMode) {
        this.measurementsMode = measurementsMode;
    }

    /**
     * True only for the exact lowercase "scanning". Null, empty or differently cased values return
     * false.
     */
    public boolean isMeasurementsModeAsScanning() {
        return !TextUtils.isEmpty(getMeasurementsMode()) && "scanning".equals(getMeasurementsMode());
    }

    public boolean isCompressionAttachedPhotosEnabled() {
        return isCompressionAttachedPhotosEnabled;
    }

    public void setCompressionAttachedPhotosEnabled(boolean compressionAttachedPhoto){
        isCompressionAttachedPhotosEnabled = compressionAttachedPhoto;
    }

    public long getMaxAttachmentSizeInBytes() {
        return maxAttachmentSizeInBytes;
    }

    public boolean isInspectorAvailabilityEnabled() {
        return isInspectorAvailabilityEnabled;
    }

    public List<AssistanceModel> getAssistanceModelList() {
        return assistanceModelList;
    }

    public boolean isAcceptAssignmentFeatureEnabled() {
        return isAcceptAssignmentFeatureEnabled;
    }

    public void setAcceptAssignmentFeatureEnabled(boolean acceptAssignmentFeatureEnabled) {
        isAcceptAssignmentFeatureEnabled = acceptAssignmentFeatureEnabled;
    }

    /**
     * When ApplicationType.getApplicationType() returns 5, the result is ONLINE_MODE regardless of
     * the payload. Otherwise "offline" selects OFFLINE_MODE and every other value selects
     * ONLINE_MODE.
     */
    public WorkStatus getDefaultRecordingMode() {
        if(ApplicationType.getApplicationType() == 5){
            return WorkStatus.ONLINE_MODE;
        }
        return "offline".equals(offlineRecordingDefaultMode) ? WorkStatus.OFFLINE_MODE : WorkStatus.ONLINE_MODE;
    }

    public boolean isStatisticWidgetDisabled() {
        return isStatisticWidgetDisabled;
    }

    public void setStatisticWidgetDisabled(boolean statisticWidgetDisabled) {
        isStatisticWidgetDisabled = statisticWidgetDisabled;
    }

    public boolean isNotesDisabled() {
        return isNotesDisabled;
    }

    public void setNotesDisabled(boolean notesDisabled) {
        isNotesDisabled = notesDisabled;
    }

    public String getBackButtonLabel() {
        return backButtonLabel;
    }

    public boolean isMeasurementsEnabled() {
        return isMeasurementsEnabled;
    }

    public void setMeasurementsEnabled(boolean is_measurements_enabled) {
        this.isMeasurementsEnabled = is_measurements_enabled;
    }

    public String getMeasurementsSystemUnit() {
        return measurementsSystemUnit;
    }

    public void setMeasurementsSystemUnit(String measurements_system_unit) {
        this.measurementsSystemUnit = measurements_system_unit;
    }

    public boolean isTicketReportEnabled() {
        return isTicketReportEnabled;
    }

    public void setTicketReportEnabled(boolean ticketReportEnabled) {
        isTicketReportEnabled = ticketReportEnabled;
    }

    public boolean isLiveCollaborationEnabled() {
        return isLiveCollaborationEnabled;
    }

    /**
     * May return null, because the field is boxed and has no default.
     */
    public Integer getArrivalDistance() {
        return arrivalDistance;
    }

    public void setArrivalDistance(Integer arrivalDistance) {
        this.arrivalDistance = arrivalDistance;
    }

    public String getUploadingRegionCognito() {
        return uploadingRegionCognito;
    }

    public void setUploadingRegionCognito(String region) {
        this.uploadingRegionCognito = region;
    }

    public boolean isOfflineRecordingOnly() {
        return offlineRecordingOnly;
    }

    @Deprecated
    public String getStreamingServerHost() {
        return streamingServerHost;
    }

    @Deprecated
    public Integer getStreamingServerPort() {
        // Boxes a primitive int, so the result is 0 rather than null when the key was missing.
        // This also holds for the other Integer getters backed by int fields.
        return streamingServerPort;
    }

    @Deprecated
    public Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    @Deprecated
    public String getCloudantApiKey() {
        return cloudantApiKey;
    }

    @Deprecated
    public String getCloudantApiPassword() {
        return cloudantApiPassword;
    }

    @Deprecated
    public String getCloudantAuditDatabase() {
        return cloudantAuditDatabase;
    }

    /**
     * Returns the boxed primitive tenantId, so a missing key yields 0, not null.
     */
    public Integer getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    /**
     * A null or empty label is replaced with "Claim" and stored in the field. Later reads, and any
     * later serialization of this object, therefore see "Claim" instead of the original value.
     */
    public String getTicketLabel() {
        if (TextUtils.isEmpty(ticketLabel)) {
            ticketLabel = "Claim";
        }
        return ticketLabel;
    }

    @Deprecated
    public Integer getVideoBitrateOffline() {
        return videoBitrateOffline;
    }

    @Deprecated
    public Integer getVideoBandwidthHd() {
        return videoBandwidthHd;
    }

    @Deprecated
    public Integer getVideoBandwidthMd() {
        return videoBandwidthMd;
    }

    @Deprecated
    public Integer getVideoBandwidthLd() {
        return videoBandwidthLd;
    }

    @Deprecated
    public String getSnapshotResolutionHd() {
        return snapshotResolutionHd;
    }

    @Deprecated
    public String getSnapshotResolutionMd() {
        return snapshotResolutionMd;
    }

    @Deprecated
    public String getSnapshotResolutionLd() {
        return snapshotResolutionLd;
    }

    @Deprecated
    public String getSnapshotBehaviorHd() {
        return snapshotBehaviorHd;
    }

    @Deprecated
    public String getSnapshotBehaviorMd() {
        return snapshotBehaviorMd;
    }

    @Deprecated
    public String getSnapshotBehaviorLd() {
        return snapshotBehaviorLd;
    }

    @Deprecated
    public Integer getSnapshotQualityHd() {
        return snapshotQualityHd;
    }

    @Deprecated
    public Integer getSnapshotQualityMd() {
        return snapshotQualityMd;
    }

    @Deprecated
    public Integer getSnapshotQualityLd() {
        return snapshotQualityLd;
    }

    /**
     * Multiplies minutes by 60,000 in int arithmetic, so 30 becomes 1,800,000. Values above 35,791
     * minutes exceed the int range and wrap around.
     */
    public int getCheckInTimeoutMs() {
        return checkInTimeout * 60 * 1000;
    }

    public String getAccountUIDLabel() {
        return accountUIDLabel;
    }

    public String getReferenceUIDLabel() {
        return referenceUIDLabel;
    }

    public String getOfflineRecordingDefaultMode() {
        return offlineRecordingDefaultMode;
    }

    public String getTicketSlugRegex() {
        return ticketSlugRegex;
    }

    public int getCheckInTimeout() {
        return checkInTimeout;
    }

    /**
     * The getter and setter use the field uploadringAccessKey, which maps to the
     * uploading_access_key key.
     */
    public String getUploadingAccessKey() {
        return uploadringAccessKey;
    }

    public void setUploadingAccessKey(String uploadringAccessKey) {
        this.uploadringAccessKey = uploadringAccessKey;
    }

    public String getUploadingBucket() {
        return uploadingBucket;
    }

    public void setUploadingBucket(String uploadingBucket) {
        this.uploadingBucket = uploadingBucket;
    }

    public String getUploadingRegion() {
        return uploadingRegion;
    }

    public void setUploadingRegion(String uploadingRegion) {
        this.uploadingRegion = uploadingRegion;
    }

    public String getUploadingIdentityPoolId() {
        return uploadingIdentityPoolId;
    }

    public void setUploadingIdentityPoolId(String uploadingIdentityPoolId) {
        this.uploadingIdentityPoolId = uploadingIdentityPoolId;
    }

    /**
     * Ready means a non-empty upload bucket and a non-empty Cognito region. uploadingRegion, the
     * identity pool and the access key are not checked here.
     */
    public boolean isAWSUploadSettingReady() {
        return !TextUtils.isEmpty(uploadingBucket)
                && !TextUtils.isEmpty(uploadingRegionCognito);
    }

    public List<SourceTag> getSourceTags() {
        return sourceTags;
    }

    public boolean isSourceTagsEnabled() {
        return isSourceTagsEnabled;
    }

    public boolean isSyncOverrideEnabled() {
        return syncOverrideEnabled;
    }

    public boolean isSyncOverrideDurationEnabled() {
        return syncOverrideDurationEnabled;
    }

    public Integer getSyncOverrideDuration() {
        return syncOverrideDuration;
    }

    public boolean isSyncOverrideDailyTimeEnabled() {
        return syncOverrideDailyTimeEnabled;
    }

    public String getSyncOverrideDailyTime() {
        return syncOverrideDailyTime;
    }

    /**
     * Size.parseSize accepts forms such as "640x480". A null string makes it throw
     * NullPointerException, and an empty or malformed string makes it throw NumberFormatException.
     * Both fall back to 480x320. A new Size is built on every call.
     */
    public Size getThumbnailResolution() {
        Size thumbnailResolution;
        try {
            thumbnailResolution = Size.parseSize(this.thumbnailResolution);
        } catch (NumberFormatException | NullPointerException ignored) {
            thumbnailResolution = new Size(480, 320);
        }
        return thumbnailResolution;
    }

    public long getDeviceLowMemoryLimit() {
        return deviceLowMemoryLimit;
    }

    public void setDeviceLowMemoryLimit(long deviceLowMemoryLimit) {
        this.deviceLowMemoryLimit = deviceLowMemoryLimit;
    }

    /**
     * assignmentTime is a long, so the product is computed in long arithmetic. For example, 15
     * minutes returns 900,000 ms.
     */
    public long getAssignmentTimeMs() {
        return assignmentTime * 60 * 1000;
    }

    public long getAssignmentTime() {
        return assignmentTime;
    }

    public void setAssignmentTime(long assignmentTime) {
        this.assignmentTime = assignmentTime;
    }

    public double getDeviceFilesSyncPeriod() {
        return deviceFilesSyncPeriod;
    }

    public void setDeviceFilesSyncPeriod(double deviceFilesSyncPeriod) {
        this.deviceFilesSyncPeriod = deviceFilesSyncPeriod;
    }

    public Integer getAuditDebounceCount() {
        return auditDebounceCount;
    }

    public Integer getAuditDebounceTime() {
        return auditDebounceTime;
    }

    /**
     * Pairs the audit bucket with uploadingRegionCognito, not with auditAwsRegion. An empty
     * Cognito region therefore blocks audit uploads even when an audit region is set.
     */
    public boolean isAWSAuditSettingReady() {
        return !TextUtils.isEmpty(auditAwsUploadingBucket)
                && !TextUtils.isEmpty(uploadingRegionCognito);
    }

    public String getAuditAwsUploadingBucket() {
        return auditAwsUploadingBucket;
    }

    public String getAuditAwsIdentityPoolId() {
        return auditAwsIdentityPoolId;
    }

    public String getAuditAwsRegion() {
        return auditAwsRegion;
    }

    /**
     * Initialized to DISABLED, so this returns false unless the payload sends exactly "enabled".
     */
    public boolean isPerformConnectivityAudit() {
        return ENABLE.equals(performConnectivityAudit);
    }

    public boolean isLiveStreamInEnterpriseAppraisal() {
        return ENABLE.equals(liveStreamInEnterpriseAppaisal);
    }

    public boolean isLiveStreamInSelfService() {
        return ENABLE.equals(liveStreamInSelfService);
    }

    /**
     * optionMode must not be null, because equalsIgnoreCase is called on it. A null stored value
     * returns false, and the comparison ignores case, so "LIVE" matches LIVE.
     */
    public boolean checkSelfServiceLiveCollaboration(@SelfServiceLiveCollaborationOptions String optionMode){
        return optionMode.equalsIgnoreCase(selfServiceLiveCollaboration);
    }

    /**
     * Source retention means the restriction to LIVE, PHOTO or VOIP is checked only by lint at
     * compile time. At runtime any string reaches checkSelfServiceLiveCollaboration.
     */
    @StringDef({LIVE, PHOTO, VOIP})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SelfServiceLiveCollaborationOptions{
    }

}
