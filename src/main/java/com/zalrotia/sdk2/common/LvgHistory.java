/*
 * Keeps two recently viewed lists of ticket ids, one for claim history and one for search history,
 * as JSON arrays in LvgSharedPrefs, and turns them back into Claims objects. updateHistory moves
 * an id to the front and caps the list at CLAIMS_CACHE_LIMIT, saveClaimsHistoryList writes it
 * back, and loadClaimsHistoryList reads the ids and maps each to a stored claim by ticket id in
 * saved order.
 */
package com.zalrotia.sdk2.common;

import android.content.Context;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk2.utils.LvgSharedPrefs;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.orange_box.storebox.StoreBox;

public class LvgHistory {
    /**
     * Final, transient and static fields are skipped when serializing; here only Integer lists
     * pass through this instance.
     */
    private static Gson gson = new GsonBuilder()
            .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
            .excludeFieldsWithModifiers(
                    Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC
            ).create();

    private static final int CLAIMS_CACHE_LIMIT = 25;

    public enum Type {
        USER_CLAIM_HISTORY,
        USER_SEARCH_HISTORY
    }

    public static List<Claims> loadClaimsHistoryList(Context context, Type type) {
        List<Integer> idList = loadTicketsIDList(context, type);

        if (idList != null) {
            List<Claims> claimsList = Claims.getClaims(false);
            List<Claims> resultList = new ArrayList<>();

            // Indexing the claims by ticket id makes each lookup below a binary search instead of
            // a scan; if two claims share a ticket id, the later one replaces the earlier.
            SparseArray<Claims> sparseArray = new SparseArray<>();
            for (Claims claim : claimsList) {
                sparseArray.append(claim.getTicketId(), claim);
            }

            // The result keeps history order, most recent first; ids that are null or match no
            // stored claim are dropped, so it can be shorter than the id list.
            for (Integer id : idList) {
                if (id != null) {
                    Claims claims = sparseArray.get(id);
                    if (claims != null) {
                        resultList.add(claims);
                    }
                }
            }

            return resultList;
        }
        return null;
    }

    private static ArrayList<Integer> loadTicketsIDList(Context context, Type type) {
        String json;
        // Any type other than USER_CLAIM_HISTORY reads the search history key.
        if(type == Type.USER_CLAIM_HISTORY){
            json = getLvgSharedPrefs(context).getClaimHistory();
        } else {
            json = getLvgSharedPrefs(context).getSearchHistory();
        }
        if (json != null) {
            java.lang.reflect.Type token = new TypeToken<ArrayList<Integer>>() {
            }.getType();
            return gson.fromJson(json, token);
        }
        // Absent JSON yields an empty list, not null.
        return new ArrayList<>();
    }

    private static void saveClaimsHistoryList(Context context, ArrayList<Integer> idList, Type type) {
        idList = new ArrayList<>(idList);
        java.lang.reflect.Type token = new TypeToken<ArrayList<Integer>>() {
        }.getType();
        String json = gson.toJson(idList, token);
        if(type == Type.USER_CLAIM_HISTORY){
            getLvgSharedPrefs(context).setClaimHistory(json);
        } else {
            getLvgSharedPrefs(context).setSearchHistory(json);
        }
    }

    public static void updateHistory(Context context, Integer id, Type type) {
        ArrayList<Integer> historyList = loadTicketsIDList(context, type);
        ArrayList<Integer> newList = new ArrayList<>();
        newList.add(id);
        if (historyList != null) {
            // The Integer is removed as an object, so the id value goes, not the element at that
            // index; history [5, 3, 9] with id 3 becomes [3, 5, 9].
            historyList.remove(id);
            newList.addAll(historyList);
            // A 26th entry is cut off, dropping the oldest id.
            if (newList.size() > CLAIMS_CACHE_LIMIT) {
                newList = new ArrayList<>(newList.subList(0, CLAIMS_CACHE_LIMIT));
            }
        }
        saveClaimsHistoryList(context, newList, type);
    }

    public static void clearHistory(Context context, Type type) {
        // Clearing stores an empty JSON array rather than removing the key.
        saveClaimsHistoryList(context, new ArrayList<>(), type);
    }

    private static LvgSharedPrefs getLvgSharedPrefs(Context context) {
        return StoreBox.create(context, LvgSharedPrefs.class);
    }

}
