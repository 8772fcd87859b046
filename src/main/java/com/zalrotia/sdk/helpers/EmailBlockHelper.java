/*
 * Decides whether email for an upload file is held back, by two rules: a global block time in
 * epoch milliseconds that blocks every claimed file until it passes, and a list of individually
 * blocked claim ids. Both live in a lazily created singleton that reads them once from a StoreBox
 * preferences file, so every static method works on the in-memory copy and writes back after each
 * change. The list is stored as JSON and the time as a long. FCM data messages can set the time,
 * add claims or clear the list.
 */
package com.zalrotia.sdk.helpers;

import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.utils.Log;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.orange_box.storebox.StoreBox;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

import restmodule.models.BaseModel;

public class EmailBlockHelper {
    private static final String TAG = EmailBlockHelper.class.getSimpleName();

    /**
     * Created by the first call to any static method, since each one goes through getInstance.
     */
    private static EmailBlockHelper instance;

    private EmailBlockStore store;
    /**
     * Claim ids in insertion order; both add paths check contains first, so they never add an id
     * that is already present.
     */
    private List<Integer> blockList;
    /**
     * Epoch milliseconds; while this is later than the current time, every file with a positive
     * claim id counts as blocked.
     */
    private long blockTime;

    public static EmailBlockHelper getInstance() {
        if (instance == null){
            instance = new EmailBlockHelper();
        }

        return instance;
    }

    private EmailBlockHelper() {
        // StoreBox generates an EmailBlockStore implementation backed by the EMAIL_BLOCK_STORE
        // preferences file.
        store = StoreBox.create(LvgApplication.getContext(), EmailBlockStore.class);
        String claimListAsJson = store.getBlockListAsJson();

        // An empty or absent string means nothing has been saved yet, so the list starts empty;
        // otherwise Gson turns a JSON array such as [12,40] into a List<Integer>.
        if (!TextUtils.isEmpty(claimListAsJson)){
            Type listOfTestObject = getTypeOfBlockList();
            blockList = BaseModel.getGson().fromJson(claimListAsJson, listOfTestObject);
        }
        else{
            blockList = new ArrayList<>();
        }

        blockTime = store.getBlockTime();
    }


    /**
     * Serializes the whole in-memory list and overwrites the stored JSON; it is called after each
     * change so the store mirrors memory.
     */
    private static void storeCurrentBlockList() {
        Type listOfTestObject = getInstance().getTypeOfBlockList();
        String claimListAsJson = BaseModel.getGson().toJson(getInstance().blockList, listOfTestObject);
        getInstance().store.setBlockListAsJson(claimListAsJson);
    }

    /**
     * The anonymous TypeToken subclass keeps the generic List<Integer> type that erasure would
     * lose, so Gson reads the numbers back as Integer and not Double.
     */
    private Type getTypeOfBlockList() {
        return new TypeToken<List<Integer>>() {
        }.getType();
    }

    public static boolean isEmailBlockedForFile(UploadFiles file){
        // A null file, or a claim id of zero or below, is never blocked, even while the block time
        // is still in the future.
        if (file == null || file.getClaimId() <= 0){
            return false;
        }
        else{
            int claimId = file.getClaimId();
            long currentUnixTime = System.currentTimeMillis();

            // Either rule blocks the file; e.g. with blockTime 1,000,000 and current time 999,000,
            // claim 7 is blocked even if it is not listed.
            return getInstance().blockTime > currentUnixTime || getInstance().blockList.contains(claimId);
        }
    }

    public static void addClaimToBlockList(Integer claimId) {
        // Null and duplicate ids return early, so the store is rewritten only when the list
        // actually grows.
        if (claimId == null || getInstance().blockList.contains(claimId)){
            return;
        }

        getInstance().blockList.add(claimId);
        storeCurrentBlockList();
    }

    public static void removeClaimFromBlockList(Integer claimId) {
        if (claimId == null || !getInstance().blockList.contains(claimId)){
            return;
        }

        // Passing the Integer object selects remove(Object), which removes by value; an int
        // argument would remove by index instead.
        boolean removed = getInstance().blockList.remove(claimId);
        if (removed){
            storeCurrentBlockList();
        }
    }

    /**
     * Replaces any earlier time in memory and in the store; a past value lifts the time-based
     * block at once.
     */
    public static void setBlocktime(long blockTime) {
        getInstance().blockTime = blockTime;
        getInstance().store.setBlockTime(blockTime);
    }

    public static void blockTimeByFCM(RemoteMessage remoteMessage){
        if (remoteMessage == null || remoteMessage.getData() == null){
            return;
        }

        // The block_time value is parsed with the pattern yyyy-MM-dd HH:mm:ss in the device's
        // default time zone; a parse failure is caught and leaves the current block time
        // unchanged.
        String data = remoteMessage.getData().get("block_time");
        if (TextUtils.isEmpty(data)) return;

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date d = formatter.parse(data);
            Log.d(TAG, "new block time: " + formatter.format(d));
            setBlocktime(d.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void blockClaimsByFCM(RemoteMessage remoteMessage){
        if (remoteMessage == null || remoteMessage.getData() == null || remoteMessage.getData().get("block_claims") == null){
            return;
        }

        try {
            // block_claims holds a JSON array of integers; JSON that fails to parse throws here
            // and leaves the list untouched, and the list is saved once after the loop.
            List<Integer> claims_to_block = BaseModel.getGson().fromJson(remoteMessage.getData().get("block_claims"), new TypeToken<List<Integer>>() {}.getType());
            String debugMsg = "blockClaimsByFCM()";
            Log.d(TAG, debugMsg);

            if(claims_to_block == null) return;
            for (int claim_id : claims_to_block) {
                if (!getInstance().blockList.contains(claim_id))
                    getInstance().blockList.add(claim_id);
            }

            storeCurrentBlockList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unblockClaimsByFCM(){
        String debugMsg = "unblockClaimsByFCM()";
        Log.d(TAG, debugMsg);
        // Clears every listed claim but leaves the block time as it is.
        getInstance().blockList.clear();
        storeCurrentBlockList();
    }


    /**
     * Each getter and setter pair shares one key, so a setter overwrites exactly what the matching
     * getter reads.
     */
    @FilePreferences("EMAIL_BLOCK_STORE")
    @SaveOption(SaveMode.APPLY)
    private interface EmailBlockStore {
        @KeyByString("BLOCK_CLAIMS_LIST")
        String getBlockListAsJson();

        @KeyByString("BLOCK_CLAIMS_LIST")
        void setBlockListAsJson(String claimListAsJson);

        @KeyByString("BLOCK_TIME")
        long getBlockTime();

        @KeyByString("BLOCK_TIME")
        void setBlockTime(long time);
    }

}
