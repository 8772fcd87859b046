/*
 * Stores one demonstration per row of the ActiveAndroid table "demonstrations", mirroring the
 * server Demonstration DTO. A record can start on the device through createLocalDemonstration,
 * which saves it flagged local, linked to a Claims row and carrying creation and update times.
 * Later, syncLocalDemonstration copies the server's identifiers and device details into it and
 * clears the flag. The older updateIfExists, fromDTO and updateByDTO path looks a row up by server
 * demonstrationId and overwrites the same fields. UploadFiles rows point back to a demonstration
 * through their "Demonstrations" column.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

import org.joda.time.format.ISODateTimeFormat;

import restmodule.models.Demonstration;

@SuppressWarnings({"WeakerAccess", "unused"})
@Table(id = "_id", name = "demonstrations")
public class Demonstrations extends Model {

    // Defaults to 0 until a DTO is copied in, as does ticketId.
    @Column(name = "tenantId")
    private int tenantId = 0;
    @Column(name = "code")
    private String code;
    @Column(name = "demonstrationId")
    private int demonstrationId;
    @Column(name = "videoId")
    private int videoId;
    @Column(name = "ticketId")
    private int ticketId = 0;
    // Kept as a plain string and set only through setDemonstratedAt. None of the DTO mapping
    // methods touch it.
    @Column(name = "demonstratedAt")
    private String demonstratedAt;

    @Column(name = "transactionUID")
    private String transactionUID;

    @Column(name = "demonstrationUUID")
    private String demonstrationUUID;

    @Column(name = "deviceType")
    private String deviceType;

    @Column(name = "deviceModel")
    private String deviceModel;

    @Column(name = "deviceOSVersion")
    private String deviceOSVersion;

    @Column(name = "latitude")
    private double latitude;

    @Column(name = "longitude")
    private double longitude;

    @Column(name = "updateAt")
    private Date updateAt;

    @Column(name = "createdAt")
    private Date createdAt;

    // True for rows made by createLocalDemonstration. syncLocalDemonstration sets it back to false
    // once server data has been copied in.
    @Column(name = "is_local")
    private boolean isLocal;

    // Stored as a reference to a Claims row. It is set only by createLocalDemonstration or
    // setClaims, never from a DTO.
    @Column(name = "Claims")
    private Claims claims;

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    // Prints createdAt as ISO 8601 without milliseconds in Joda's default zone, for example
    // yyyy-MM-ddTHH:mm:ss+hh:mm. createdAt must be set first; rows built by fromDTO leave it null,
    // and getTime() would throw.
    public String getCreateDateTimeAsISOString() {
        return ISODateTimeFormat.dateTimeNoMillis().print(createdAt.getTime());
    }

    public Date getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(Date updateAt) {
        this.updateAt = updateAt;
    }

    // Returns the UploadFiles rows whose "Demonstrations" column references this row's id. It is
    // meaningful only after this row has been saved and has an id.
    public List<UploadFiles> uploadFiles() {
        return getMany(UploadFiles.class, "Demonstrations");
    }

    /**
     * Should be used only in internal purpose or only when you really sure what you do.
     */
    @Deprecated
    public static Demonstrations fromDTO(Demonstration dto) {
        // The entity is not saved here; the caller decides when to save it.
        final Demonstrations entity = new Demonstrations();
        return updateByDTO(entity, dto);
    }

    @Deprecated
    public static Demonstrations updateByDTO(Demonstrations entity, Demonstration dto) {
        // Overwrites the identity and device fields and forces videoId to 0. Dates, isLocal,
        // claims, location and demonstratedAt are left as they were, and nothing is saved.
        // syncLocalDemonstration repeats this mapping, so changes must be made in both.
        entity.code = dto.getCode();
        entity.demonstrationId = dto.getId();
        entity.videoId = 0;
        entity.ticketId = dto.getTicketId();
        entity.tenantId = dto.getTenantId();
        entity.transactionUID = dto.getTransactionUUID();
        entity.demonstrationUUID = dto.getDemonstrationUUID();
        entity.deviceModel = dto.getDeviceModel();
        entity.deviceOSVersion = dto.getDeviceOsVersion();
        entity.deviceType = dto.getDeviceType();
        return entity;
    }

    public static Demonstrations syncLocalDemonstration(Demonstrations localDemonstration, Demonstration dto) {
        // The transaction commits only if save() returns, because setTransactionSuccessful comes
        // after it. If save throws, endTransaction in the finally block ends the transaction
        // uncommitted.
        ActiveAndroid.beginTransaction();
        try {
            localDemonstration.setIsLocal(false);
            localDemonstration.code = dto.getCode();
            localDemonstration.demonstrationId = dto.getId();
            localDemonstration.videoId = 0;
            localDemonstration.ticketId = dto.getTicketId();
            localDemonstration.tenantId = dto.getTenantId();
            localDemonstration.transactionUID = dto.getTransactionUUID();
            localDemonstration.demonstrationUUID = dto.getDemonstrationUUID();
            localDemonstration.deviceModel = dto.getDeviceModel();
            localDemonstration.deviceOSVersion = dto.getDeviceOsVersion();
            localDemonstration.deviceType = dto.getDeviceType();
            localDemonstration.save();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        return localDemonstration;
    }

    @Deprecated
    public static Demonstrations updateIfExists(Demonstration dto, final boolean save) {
        // executeSingle gives the first row with this server id, or null, and null leads to a
        // fresh entity.
        Demonstrations demo = new Select().from(Demonstrations.class)
                .where("demonstrationId=?", dto.getId()).executeSingle();
        if (demo == null) {
            demo = fromDTO(dto);
        } else {
            demo = updateByDTO(demo, dto);
        }
        // With save false, the returned entity carries changes that are not persisted; the caller
        // must save it.
        if (save) {
            demo.save();
        }
        return demo;
    }

    public static Demonstrations createLocalDemonstration(Claims claims) {
        // One Date instance serves both columns, so a new record's createdAt and updateAt are
        // exactly equal.
        final Date updateDemoDate = new Date();
        final Demonstrations demonstrations = new Demonstrations();
        demonstrations.setCreatedAt(updateDemoDate);
        demonstrations.setUpdateAt(updateDemoDate);
        demonstrations.setIsLocal(true);
        demonstrations.setClaims(claims);
        // Saved at once so the row gets an id that other rows can reference. Server fields stay at
        // their defaults (demonstrationId 0, strings null) until syncLocalDemonstration runs.
        demonstrations.save();
        return demonstrations;
    }

    public int getVideoId() {
        return videoId;
    }

    public int getDemonstrationId() {
        return demonstrationId;
    }

    public String getDemonstrationUUID() {
        return demonstrationUUID;
    }

    public int getTenantId() {
        return tenantId;
    }

    public String getTransactionUID() {
        return transactionUID;
    }

    public int getTicketId() {
        return ticketId;
    }

    public String getCode() {
        return code;
    }

    public String getDemonstratedAt() {
        return demonstratedAt;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceOSVersion() {
        return deviceOSVersion;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Claims getClaims() {
        return claims;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public void setDemonstrationId(int demonstrationId) {
        this.demonstrationId = demonstrationId;
    }

    public void setDemonstrationUUID(String demonstrationUUID) {
        this.demonstrationUUID = demonstrationUUID;
    }

    public void setTenantId(int tenantId) {
        this.tenantId = tenantId;
    }

    public void setTransactionUID(String transactionUID) {
        this.transactionUID = transactionUID;
    }

    public void setTicketId(int ticketId) {
        this.ticketId = ticketId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDemonstratedAt(String demonstratedAt) {
        this.demonstratedAt = demonstratedAt;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceOSVersion(String deviceOSVersion) {
        this.deviceOSVersion = deviceOSVersion;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setClaims(Claims claims) {
        this.claims = claims;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setIsLocal(boolean local) {
        isLocal = local;
    }

    // Returns null when nothing matches. Unsynced local rows keep demonstrationId 0, so a lookup
    // with 0 can return one of them.
    public static Demonstrations findByDemoId(int demoId) {
        return new Select().from(Demonstrations.class)
                .where("demonstrationId=?", demoId)
                .executeSingle();
    }

}
