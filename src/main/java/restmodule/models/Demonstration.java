/*
 * Holds one demonstration record for Gson, with each field marked @Expose and, where the JSON key
 * differs from the field name, mapped to a snake_case key by @SerializedName. Instances are built
 * in three ways: Gson fills every field from JSON, getEmptyDemo fills only device and app details
 * plus a ticket id, and findByDemoId copies a Demonstrations row through fromLocalDTO.
 * getTypeToken supplies the reflection Type that Gson needs when the class is passed as a Type
 * rather than a Class.
 */
package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.db.model.Demonstrations;
import com.zalrotia.sdk.utils.CommonUtils;

import java.lang.reflect.Type;

public class Demonstration {

    /**
     * The numeric fields are boxed Integers, so they stay null when the JSON omits the key or a
     * factory method skips them. The int getters unbox them, so calling getId, getTenantId,
     * getTicketId, getDemonstratorId or getApiAppId before the matching field is set throws
     * NullPointerException.
     */
    @Expose
    private Integer id;
    @Expose
    private String code;
    /**
     * Read from and written to the JSON key uuid_hash, not a key named after the field.
     */
    @SerializedName("uuid_hash")
    @Expose
    private String demonstrationUUID;
    @SerializedName("tenant_id")
    @Expose
    private Integer tenantId;
    /**
     * The JSON key is transaction_uid, while the Java name ends in UUID.
     */
    @SerializedName("transaction_uid")
    @Expose
    private String transactionUUID;
    @SerializedName("ticket_id")
    @Expose
    private Integer ticketId;
    @SerializedName("demonstrated_at")
    @Expose
    private String demonstratedAt;
    @SerializedName("device_type")
    @Expose
    private String deviceType;
    @SerializedName("device_model")
    @Expose
    private String deviceModel;
    @SerializedName("device_os_version")
    @Expose
    private String deviceOsVersion;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    @SerializedName("refreshed_at")
    @Expose
    private String refreshedAt;
    @SerializedName("deleted_at")
    @Expose
    private String deletedAt;
    @SerializedName("demonstrator_id")
    @Expose
    private Integer demonstratorId;
    @SerializedName("device_uuid")
    @Expose
    private String deviceUUID;
    @SerializedName("device_app_uuid")
    @Expose
    private String deviceAppUUID;
    @SerializedName("app_name")
    @Expose
    private String appName;
    @SerializedName("app_version")
    @Expose
    private String appVersion;
    @SerializedName("api_version")
    @Expose
    private String apiVersion;
    @SerializedName("api_app_id")
    @Expose
    private Integer apiAppId;

    /**
     * 
     * @return
     *     The id
     */
    public int getId() {
        // Unboxes the Integer field, so the id must have been set or parsed before this is called.
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The code
     */
    public String getCode() {
        return code;
    }

    /**
     * 
     * @param code
     *     The code
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * 
     * @return
     *     The demonstrationUUID
     */
    public String getDemonstrationUUID() {
        return demonstrationUUID;
    }

    /**
     * 
     * @param demonstrationUUID
     *     The uuid_hash
     */
    public void setDemonstrationUUID(String demonstrationUUID) {
        this.demonstrationUUID = demonstrationUUID;
    }

    /**
     * 
     * @return
     *     The tenantId
     */
    public int getTenantId() {
        return tenantId;
    }

    /**
     * 
     * @param tenantId
     *     The tenant_id
     */
    public void setTenantId(int tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * 
     * @return
     *     The transactionUUID
     */
    public String getTransactionUUID() {
        return transactionUUID;
    }

    /**
     * 
     * @param transactionUUID
     *     The transaction_uid
     */
    public void setTransactionUUID(String transactionUUID) {
        this.transactionUUID = transactionUUID;
    }

    /**
     * 
     * @return
     *     The ticketId
     */
    public int getTicketId() {
        return ticketId;
    }

    /**
     * 
     * @param ticketId
     *     The ticket_id
     */
    public void setTicketId(int ticketId) {
        this.ticketId = ticketId;
    }

    /**
     * 
     * @return
     *     The demonstratedAt
     */
    public String getDemonstratedAt() {
        return demonstratedAt;
    }

    /**
     * 
     * @param demonstratedAt
     *     The demonstrated_at
     */
    public void setDemonstratedAt(String demonstratedAt) {
        this.demonstratedAt = demonstratedAt;
    }

    /**
     * 
     * @return
     *     The deviceType
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * 
     * @param deviceType
     *     The device_type
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * 
     * @return
     *     The deviceModel
     */
    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * 
     * @param deviceModel
     *     The device_model
     */
    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    /**
     * 
     * @return
     *     The deviceOsVersion
     */
    public String getDeviceOsVersion() {
        return deviceOsVersion;
    }

    /**
     * 
     * @param deviceOsVersion
     *     The device_os_version
     */
    public void setDeviceOsVersion(String deviceOsVersion) {
        this.deviceOsVersion = deviceOsVersion;
    }

    /**
     * 
     * @return
     *     The createdAt
     */
    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * 
     * @param createdAt
     *     The created_at
     */
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * 
     * @return
     *     The updatedAt
     */
    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * 
     * @param updatedAt
     *     The updated_at
     */
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * 
     * @return
     *     The refreshedAt
     */
    public String getRefreshedAt() {
        return refreshedAt;
    }

    /**
     * 
     * @param refreshedAt
     *     The refreshed_at
     */
    public void setRefreshedAt(String refreshedAt) {
        this.refreshedAt = refreshedAt;
    }

    /**
     * 
     * @return
     *     The deletedAt
     */
    public String getDeletedAt() {
        return deletedAt;
    }

    /**
     * 
     * @param deletedAt
     *     The deleted_at
     */
    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * 
     * @return
     *     The demonstratorId
     */
    public int getDemonstratorId() {
        return demonstratorId;
    }

    /**
     * 
     * @param demonstratorId
     *     The demonstrator_id
     */
    public void setDemonstratorId(int demonstratorId) {
        this.demonstratorId = demonstratorId;
    }

    /**
     * 
     * @return
     *     The deviceUUID
     */
    public String getDeviceUUID() {
        return deviceUUID;
    }

    /**
     * 
     * @param deviceUUID
     *     The device_uuid
     */
    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    /**
     * 
     * @return
     *     The deviceAppUUID
     */
    public String getDeviceAppUUID() {
        return deviceAppUUID;
    }

    /**
     *
     * @param deviceAppUUID
     *     The deviceAppUUID
     */
    public void setDeviceAppUUID(String deviceAppUUID) {
        this.deviceAppUUID = deviceAppUUID;
    }

    /**
     * 
     * @return
     *     The appName
     */
    public String getAppName() {
        return appName;
    }

    /**
     * 
     * @param appName
     *     The app_name
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * 
     * @return
     *     The appVersion
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * 
     * @param appVersion
     *     The app_version
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * 
     * @return
     *     The apiVersion
     */
    public String getApiVersion() {
        return apiVersion;
    }

    /**
     * 
     * @param apiVersion
     *     The api_version
     */
    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    /**
     *
     * @return
     *     The apiAppId
     */
    public int getApiAppId() {
        return apiAppId;
    }

    /**
     *
     * @param apiAppId
     *     The api_app_id
     */
    public void setApiAppId(int apiAppId) {
        this.apiAppId = apiAppId;
    }

    /**
     * Cached Gson Type for Demonstration. It starts null and is filled on the first getTypeToken
     * call, then reused by later calls.
     */
    private static Type reflectType;

    /**
     * Builds the Type only once, so repeated Gson calls reuse the same object instead of creating
     * a new anonymous TypeToken each time.
     */
    public static Type getTypeToken(){
        if (reflectType == null){
            // The empty anonymous subclass is how TypeToken captures the generic type at runtime;
            // getType then returns the Type for Demonstration.
            reflectType = new TypeToken<Demonstration>() {
            }.getType();
        }
        return reflectType;
    }

    /**
     * Starts from the no-argument constructor and fills only device type, model, OS version,
     * device UUID, device-app UUID, app name and the given ticket id, all read from CommonUtils.
     * id, code, tenantId, demonstratorId, apiAppId, every timestamp and the app and API versions
     * stay null. Because of this, getId and the other int getters throw on the result until those
     * fields are set.
     */
    public static Demonstration getEmptyDemo(int ticketId) {
        Demonstration dto = new Demonstration();
        dto.setDeviceModel(CommonUtils.getDeviceModel());
        dto.setAppName(CommonUtils.getAppName());
        dto.setDeviceOsVersion(CommonUtils.getDeviceOSVersion());
        dto.setDeviceAppUUID(CommonUtils.getDeviceAppUUID());
        dto.setDeviceType(CommonUtils.getDeviceType());
        dto.setDeviceUUID(CommonUtils.getDeviceUUID());
        dto.setTicketId(ticketId);
        return dto;
    }

    /**
     * Looks up the local database row through Demonstrations.findByDemoId, passing the argument
     * unchanged. It returns null when no row comes back, and otherwise returns a converted copy,
     * so callers must null-check the result.
     */
    public static Demonstration findByDemoId(int demonstratorId) {
        Demonstrations demonstrations = Demonstrations.findByDemoId(demonstratorId);
        // Stays null unless a row is found, which makes null the "not found" result.
        Demonstration demonstrationsDTO = null;
        if (demonstrations != null) {
            demonstrationsDTO = fromLocalDTO(demonstrations);
        }

        return demonstrationsDTO;
    }

    /**
     * Copies id, code, UUID, tenant, transaction id, ticket id, demonstration time and the three
     * device fields from the database model. Device and app UUIDs, app and API versions, apiAppId
     * and the created, updated, refreshed and deleted times are left null.
     */
    private static Demonstration fromLocalDTO(Demonstrations local) {
        Demonstration demonstratorDTO = new Demonstration();
        // The id comes from getDemonstrationId on the local row.
        demonstratorDTO.setId(local.getDemonstrationId());
        demonstratorDTO.setCode(local.getCode());
        demonstratorDTO.setDemonstrationUUID(local.getDemonstrationUUID());
        demonstratorDTO.setTenantId(local.getTenantId());
        // The local getter is named with UID, and its value goes into transactionUUID.
        demonstratorDTO.setTransactionUUID(local.getTransactionUID());
        demonstratorDTO.setTicketId(local.getTicketId());
        demonstratorDTO.setDemonstratedAt(local.getDemonstratedAt());
        demonstratorDTO.setDeviceType(local.getDeviceType());
        demonstratorDTO.setDeviceModel(local.getDeviceModel());
        // The local getter spells the OS part in capitals, OS; here the value is stored as
        // deviceOsVersion.
        demonstratorDTO.setDeviceOsVersion(local.getDeviceOSVersion());
        // This also reads getDemonstrationId, so on a converted object demonstratorId and id hold
        // the same number.
        demonstratorDTO.setDemonstratorId(local.getDemonstrationId());
        return demonstratorDTO;
    }
}
