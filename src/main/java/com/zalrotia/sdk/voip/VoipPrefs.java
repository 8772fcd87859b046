/*
 * StoreBox interface whose getters and setters map to keys in the "VOIP_PREFERENCES" preference
 * file, with writes saved through apply, i.e. asynchronously. Each getter and setter pair shares
 * one string key. The values held are a cancel URL, a ticket id, an access token, an audio UUID
 * hash, a notification message, and a reference code with its id.
 */
package com.zalrotia.sdk.voip;

import com.zalrotia.sdk.utils.storebox.IntegerNullStoreBoxAdapter;

import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.method.TypeAdapter;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

/**
 * Prefs of voip service.
 */
@FilePreferences("VOIP_PREFERENCES")
@SaveOption(SaveMode.APPLY)
public interface VoipPrefs {

    @KeyByString("CANCEL_URL")
    String getCancelUrl();

    @KeyByString("CANCEL_URL")
    void setCancelUrl(String cancelUrl);

    /**
     * The ticket id is a boxed Integer, and both its getter and setter go through the
     * IntegerNullStoreBoxAdapter type adapter rather than the default int handling.
     */
    @TypeAdapter(IntegerNullStoreBoxAdapter.class)
    @KeyByString("TICKET_ID")
    Integer getTicketId();

    @TypeAdapter(IntegerNullStoreBoxAdapter.class)
    @KeyByString("TICKET_ID")
    void setTicketId(Integer ticketId);

    @KeyByString("ACCESS_TOKEN")
    void setAccessToken(String token);

    @KeyByString("ACCESS_TOKEN")
    String getAccessToken();

    @KeyByString("AUDIO_UUID_HASH")
    void setAudioUuidHash(String name);

    @KeyByString("AUDIO_UUID_HASH")
    String getAudioUuidHash();

    @KeyByString("NOTIFICATION_MESSAGE")
    void setNotificationMessage(String message);

    @KeyByString("NOTIFICATION_MESSAGE")
    String getNotificationMessage();

    @KeyByString("REF_CODE")
    void setRefCode(String refCode);

    @KeyByString("REF_CODE")
    String getRefCode();

    /**
     * Unlike the ticket id, the reference code id is a primitive int with no type adapter.
     */
    @KeyByString("REF_CODE_ID")
    void setRefCodeID(int refCodeID);

    @KeyByString("REF_CODE_ID")
    int getRefCodeID();

}
