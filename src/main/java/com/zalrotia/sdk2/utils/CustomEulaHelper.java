/*
 * Decides whether a ticket's custom EULA must be shown and records acceptance. The EULA text comes
 * from the stored Claims record. Acceptance lives in a StoreBox preferences file as two JSON
 * lists: accepted ticket ids, and String hash codes of accepted texts. Every public method treats
 * ticket id 0 as the current ticket and substitutes the id from CommonSingleton when one is set.
 * The store proxy is created on first use and then reused.
 */
package com.zalrotia.sdk2.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.orange_box.storebox.StoreBox;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

import restmodule.models.BaseModel;

public class CustomEulaHelper {

    /**
     * Both keys hold JSON text that is read back through Gson with the TypeTokens below.
     */
    @SaveOption(value = SaveMode.APPLY)
    @FilePreferences("EULA_STORE")
    private interface EulaStore {
        @KeyByString("LIST_ACCEPTED_EULA_CLAIMS")
        String getListAcceptedClaims();

        @KeyByString("LIST_ACCEPTED_EULA_CLAIMS")
        void setListAcceptedClaims(String text);

        @KeyByString("LIST_ACCEPTED_EULA_TEXTS")
        String getListAcceptedTexts();

        @KeyByString("LIST_ACCEPTED_EULA_TEXTS")
        void setListAcceptedTexts(String text);
    }

    private static EulaStore eulaStore;

    /**
     * Returns null when no Claims record exists for the resolved id. With id 0 and no current
     * ticket, the lookup runs with 0.
     */
    public static String getTextOfCustomEula(long ticketId) {
        if (ticketId == 0) {
            if (CommonSingleton.getInstance().getCurrentTicketId() != null) {
                ticketId = CommonSingleton.getInstance().getCurrentTicketId();
            }
        }

        Claims claim = Claims.getClaimById(ticketId);
        if (claim == null) return null;
        return claim.getCustomEula();
    }

    private static boolean isClaimHasCustomEulaText(long ticketId) {
        if (ticketId == 0) {
            if (CommonSingleton.getInstance().getCurrentTicketId() != null) {
                ticketId = CommonSingleton.getInstance().getCurrentTicketId();
            }
        }

        String textOfCustomEula = getTextOfCustomEula(ticketId);
        return !TextUtils.isEmpty(textOfCustomEula);
    }

    /**
     * True only when the configuration enables custom EULA handling and the claim has non-empty
     * EULA text.
     */
    public static boolean isCustomEulaEnabledForClaim(long ticketId) {
        if (ticketId == 0) {
            if (CommonSingleton.getInstance().getCurrentTicketId() != null) {
                ticketId = CommonSingleton.getInstance().getCurrentTicketId();
            }
        }

        boolean enabledHandling = CommonSingleton.getInstance().getLvgConf().isCustomEulaHandlingEnabled();
        return enabledHandling && isClaimHasCustomEulaText(ticketId);
    }

    /**
     * Acceptance is tracked per ticket id. A missing or empty stored value means not accepted.
     * Example: stored "[12,40]" with ticketId 40 returns true, while ticketId 41 returns false.
     */
    public static boolean isCustomEulaForClaimAccepted(long ticketId) {
        if (ticketId == 0) {
            if (CommonSingleton.getInstance().getCurrentTicketId() != null) {
                ticketId = CommonSingleton.getInstance().getCurrentTicketId();
            }
        }

        Gson gson = BaseModel.getGson();
        final Type typeListAcceptedClaims = getTypeListAcceptedClaims();
        String jsonListAcceptedClaimsFromStore = getStore().getListAcceptedClaims();
        if (TextUtils.isEmpty(jsonListAcceptedClaimsFromStore)) {
            return false;
        } else {
            List<Long> listIdsFromStore = gson.fromJson(jsonListAcceptedClaimsFromStore, typeListAcceptedClaims);
            return listIdsFromStore.contains(ticketId);
        }
    }

    /**
     * Returns an empty list when nothing is stored; otherwise it returns the parsed hash strings.
     */
    private static List<String> getListAcceptedTexts() {
        List<String> list = new ArrayList<>();

        Gson gson = BaseModel.getGson();
        final Type typeListAcceptedTexts = getTypeListAcceptedTexts();
        String jsonListAcceptedTextsFromStore = getStore().getListAcceptedTexts();
        if (!TextUtils.isEmpty(jsonListAcceptedTextsFromStore) && !jsonListAcceptedTextsFromStore.equals("")) {
            list = gson.fromJson(jsonListAcceptedTextsFromStore, typeListAcceptedTexts);
        }
        return list;
    }

    private static Type getTypeListAcceptedClaims() {
        return new TypeToken<List<Long>>() {
        }.getType();
    }

    private static Type getTypeListAcceptedTexts() {
        return new TypeToken<List<String>>() {
        }.getType();
    }

    private static EulaStore getStore() {
        if (eulaStore == null) {
            eulaStore = StoreBox.create(LvgApplication.getContext(), EulaStore.class);
        }
        return eulaStore;
    }

    /**
     * Adds the id to the accepted-ids list and the hash of the current EULA text to the
     * accepted-texts list. Each list is written back only when its value is new, so repeat calls
     * leave the store unchanged.
     */
    public static void setCustomEulaForClaimAsAccepted(long ticketId) {
        if (ticketId == 0) {
            if (CommonSingleton.getInstance().getCurrentTicketId() != null) {
                ticketId = CommonSingleton.getInstance().getCurrentTicketId();
            }
        }

        //ids
        List<Long> list = new ArrayList<>();
        Gson gson = BaseModel.getGson();
        final Type typeListAcceptedClaims = getTypeListAcceptedClaims();
        EulaStore eulaStore = getStore();
        String jsonListAcceptedClaimsFromStore = eulaStore.getListAcceptedClaims();
        if (!TextUtils.isEmpty(jsonListAcceptedClaimsFromStore) && !jsonListAcceptedClaimsFromStore.equals("")) {
            list = gson.fromJson(jsonListAcceptedClaimsFromStore, typeListAcceptedClaims);
        }
        // Duplicate ids are skipped, keeping each id at most once in the stored list.
        if (!list.contains(ticketId)) {
            list.add(ticketId);
            eulaStore.setListAcceptedClaims(gson.toJson(list, typeListAcceptedClaims));
        }

        //hashes of accepted eula texts
        List<String> listStringsOfCurrentEulas = new ArrayList<>();
        final Type typeListAcceptedTexts = getTypeListAcceptedTexts();
        String jsonListAcceptedTextsFromStore = eulaStore.getListAcceptedTexts();
        if (!TextUtils.isEmpty(jsonListAcceptedTextsFromStore) && !jsonListAcceptedTextsFromStore.equals("")) {
            listStringsOfCurrentEulas = gson.fromJson(jsonListAcceptedTextsFromStore, typeListAcceptedTexts);
        }
        String text = getTextOfCustomEula(ticketId);
        if (!TextUtils.isEmpty(text)) {
            // The hash is stored as a decimal string. For example, the text "ab" hashes to 3105
            // and is saved as "3105". No hash is recorded when the ticket has no EULA text.
            String hashStringText = "" + text.hashCode();
            if (!listStringsOfCurrentEulas.contains(hashStringText)) {
                listStringsOfCurrentEulas.add(hashStringText);
                eulaStore.setListAcceptedTexts(BaseModel.getGson().toJson(listStringsOfCurrentEulas, typeListAcceptedTexts));
            }
        }
    }

    /**
     * True means the EULA should be shown: text exists, handling is enabled and the ticket id is
     * not in the accepted-ids list. The decision rests on the id list alone.
     */
    public static boolean checkCustomEulaChanged(long ticketId) {
        if (ticketId == 0) {
            if (CommonSingleton.getInstance().getCurrentTicketId() != null) {
                ticketId = CommonSingleton.getInstance().getCurrentTicketId();
            }
        }

        boolean showEula = false;
        if (!TextUtils.isEmpty(getTextOfCustomEula(ticketId))) {
            showEula = isCustomEulaEnabledForClaim(ticketId) && !isCustomEulaForClaimAccepted(ticketId);
        }
        return showEula;
    }

    /**
     * Writes null to both keys so that the acceptance records are dropped.
     */
    public static void clearAllStoredLists() {
        getStore().setListAcceptedTexts(null);
        getStore().setListAcceptedClaims(null);
    }
}
