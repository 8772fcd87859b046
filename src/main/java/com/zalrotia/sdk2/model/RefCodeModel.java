/*
 * Gson model of a reference-code record. Each field is filled from the JSON key named in its
 * SerializedName annotation; for example, id fills refId and code fills refCode. The class has
 * only getters, so its values come only from deserialization. The numeric ids are boxed Integers
 * and stay null when their key is missing. ticket_owner and env stay untyped Objects, which Gson
 * fills with its generic map or list form.
 */
package com.zalrotia.sdk2.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import restmodule.models.BaseModel;

public class RefCodeModel extends BaseModel {

    @SerializedName("id")
    private Integer refId;

    @SerializedName("ticket_id")
    private Integer ticketId;

    @SerializedName("audio_id")
    private Integer audioId;

    @SerializedName("device_id")
    private Integer deviceId;

    @SerializedName("owner_id")
    private Integer ownerId;

    @SerializedName("code")
    private String refCode;

    @SerializedName("status")
    private String status;

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("updated_at")
    private Date updatedAt;

    @SerializedName("ticket_owner")
    private Object ticketOwner;

    @SerializedName("env")
    private Object environment;

    public Integer getRefId() {
        return refId;
    }

    public Integer getTicketId() {
        return ticketId;
    }

    public Integer getAudioId() {
        return audioId;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public Integer getOwnerId() {
        return ownerId;
    }

    public String getRefCode() {
        return refCode;
    }

    public String getStatus() {
        return status;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Object getTicketOwner() {
        return ticketOwner;
    }

    public Object getEnvironment() {
        return environment;
    }
}
