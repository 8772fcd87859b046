/*
 * Caches the full JSON of a detailed ticket per remote claim id in claim_details. toLocal
 * serializes a TicketDetailed with the shared gson and upserts it by remoteClaimId. fromLocal
 * reads it back, first with that gson, then with a default Gson if parsing throws, and last from
 * the ticket JSON in the matching Claims row.
 */
package com.zalrotia.sdk.db.model;

import android.provider.BaseColumns;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import restmodule.models.ticket.TicketDetailed;

@Table(name = "claim_details", id = BaseColumns._ID)
public class ClaimDetails extends Model {
    private static final String TAG = ClaimDetails.class.getSimpleName() + "Debug";
    /**
     * Shared by both directions so dates are written and read with one pattern; fields that are
     * final, transient or static are left out of the JSON both ways.
     */
    private static Gson gson = new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ").excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();

    @Column(name = "Claims")
    private Claims claim;

    @Column(name = "remoteClaimId")
    private int remoteClaimId;

    @Column(name = "timestamp")
    private Date timestamp;

    @Column(name = "json")
    private String json;

    public Claims getClaim() {
        return claim;
    }

    public void setClaim(Claims claim) {
        this.claim = claim;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getRemoteClaimId() {
        return remoteClaimId;
    }

    public void setRemoteClaimId(int remoteClaimId) {
        this.remoteClaimId = remoteClaimId;
    }

    /**
     * Parses the stored json with the shared gson; a null json yields null.
     */
    public TicketDetailed getObject() {
        Type generatedType = new TypeToken<TicketDetailed>() {
        }.getType();
        return gson.fromJson(json, generatedType);
    }

    public void setJson(String json) {
        this.json = json;
    }

    /**
     * Reuses the first row with this remote id or creates one, then overwrites its json, sets
     * timestamp to now and clears the Claims link, so repeated calls keep one row per id rather
     * than adding more. If duplicate rows exist, only the first is updated.
     */
    public static ClaimDetails toLocal(TicketDetailed ticketDetailed) {
        From query = new Select().from(ClaimDetails.class).where("remoteClaimId=?", ticketDetailed.getId());

        List<ClaimDetails> dbClaims = query.execute();

        ClaimDetails claimDetails;
        if (dbClaims.size() == 0) {
            claimDetails = new ClaimDetails();
        } else {
            claimDetails = dbClaims.get(0);
        }

        claimDetails.remoteClaimId = ticketDetailed.getId();
        claimDetails.timestamp = new Date();
        claimDetails.claim = null;
        Type generatedType = new TypeToken<TicketDetailed>() {
        }.getType();
        claimDetails.json = gson.toJson(ticketDetailed, generatedType);

        claimDetails.save();
        return claimDetails;
    }

    /**
     * A missing row is created and saved with null json, so a later call finds the row and goes
     * straight to the Claims fallback. If the default Gson retry also throws, the exception
     * reaches the caller.
     */
    public static TicketDetailed fromLocal(int remoteClaimId) {
        ClaimDetails claimObj = new Select().from(ClaimDetails.class).where("remoteClaimId=?", remoteClaimId).executeSingle();
        if (claimObj == null) {
            claimObj = new ClaimDetails();
            claimObj.remoteClaimId = remoteClaimId;
            claimObj.timestamp = new Date();
            claimObj.claim = null;
            claimObj.save();
        }

        if (claimObj.json != null) {
            try {
                Type generatedType = new TypeToken<TicketDetailed>() {
                }.getType();
                return gson.fromJson(claimObj.json, generatedType);
            } catch (Exception exc) {
                // Retry with a default Gson instance
                Gson gson = new Gson();
                Type generatedType = new TypeToken<TicketDetailed>() {
                }.getType();
                return gson.fromJson(claimObj.json, generatedType);
            }
        }

        // Fall back to the ticket json stored in claims
        Claims claim = new Select().from(Claims.class).where("ticketId=?", remoteClaimId).executeSingle();
        if (claim != null) {
            String json = claim.getJson();
            if (json != null) {
                // A parsed fallback is marked unassigned with a fresh creation time; a null parse
                // result is returned as null.
                TicketDetailed detailed = TicketDetailed.parseTicketFromJson(json);
                if (detailed != null) {
                    detailed.setAssigned(false);
                    detailed.setAssignedToMe(false);
                    detailed.setCreatedAt(new Date());
                }
                return detailed;
            }
        }

        return null;
    }

}
