/*
 * Shows bundled HTML documents in a WebView and records which versions of the terms, privacy
 * policy and disclaimer the user has accepted. Keys map to raw resource ids, either the two
 * built-in ones or ids registered at runtime in a static map. The resource text is read whole, and
 * its String hashCode serves as a version signature. Accepted signatures are kept as a JSON list
 * of strings in a StoreBox-backed preferences file, which is loaded and rewritten in full on each
 * check or addition.
 */
package com.zalrotia.sdk.helpers;

import android.text.TextUtils;
import android.webkit.WebView;

import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.orange_box.storebox.StoreBox;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

import restmodule.models.BaseModel;

/**
 * Holder for raw html pages which are shown to the user like terms&conditions
 */
public class TermsHelper {

    public static final String ZALROTIA_TERMS = "ZALROTIA_TERMS";
    public static final String ZALROTIA_PRIVACY = "ZALROTIA_PRIVACY";
    /**
     * Maps keys registered at runtime to raw resource ids. It is consulted only for keys other
     * than the two built-in constants, and it is a plain HashMap with no locking.
     */
    private static final Map<String, Integer> filesStorage = new HashMap<>();
    private static TermsStore store;

    /**
     * Created lazily on first use; synchronized so that concurrent first calls share a single
     * StoreBox proxy.
     */
    private static synchronized TermsStore getStore() {
        if (store == null) {
            store = StoreBox.create(LvgApplication.getContext(), TermsStore.class);
        }
        return store;
    }

    /**
     * Load file to web view component
     *
     * @param separateUrl - file name
     * @param webView     - component where file will be displayed
     */
    public static void showFile(String separateUrl, WebView webView) {
        if (!TextUtils.isEmpty(separateUrl) && webView != null) {
            int res = getRawFileByKey(separateUrl);
            // Zero means the key matched neither a built-in constant nor a registered file, so the
            // WebView is left untouched.
            if (res != 0) {
                String data = getDataFromRawFile(res);
                webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
            }
        }
    }

    /**
     * Returns the whole resource decoded as a String, or the empty string if opening or reading
     * throws; the exception is only printed.
     */
    public static String getDataFromRawFile(int res) {
        String data = "";
        try {
            InputStream stream = LvgApplication.getContext().getResources().openRawResource(res);
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            data = new String(buffer);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    private static int getRawFileByKey(String separateUrl) {
        switch (separateUrl) {
            case ZALROTIA_TERMS: {
                return R.raw.zalrotia_terms_and_conditions;
            }
            case ZALROTIA_PRIVACY: {
                return R.raw.zalrotia_privacy_policy;
            }
            default: {
                Integer res = filesStorage.get(separateUrl);
                // Unknown keys yield 0, which callers treat as no file.
                return res == null ? 0 : res;
            }
        }
    }

    /**
     * Rejects empty keys and resource id 0, and a duplicate key replaces the earlier id.
     * Registering under either built-in key stores the entry, but lookups still return the
     * built-in resource because the switch matches first.
     */
    public static boolean addCustomFileToStorage(String key, int res) {
        if (!TextUtils.isEmpty(key) && res != 0) {
            filesStorage.put(key, res);
            return true;
        }
        return false;
    }

    /**
     * Creating simple signature for loaded file
     *
     * @param separateUrl - file name
     * @return hash code of the file content
     */
    public static int getHashByFile(String separateUrl) {
        // The signature depends only on the file text, so changing a document's content changes
        // the value returned here.
        String data = getDataFromRawFile(getRawFileByKey(separateUrl));
        return data.hashCode();
    }

    private static List<String> getListOfAcceptedTerms() {
        List<String> result = new ArrayList<>();
        String listAsJson = getStore().getListAsJson();
        // Missing or empty stored JSON yields a new empty mutable list, so callers can add to the
        // result directly.
        if (listAsJson != null && !listAsJson.equals("")) {
            result = BaseModel.getGson().fromJson(listAsJson, getTypeForListOfAcceptedTerms());
        }
        return result;
    }

    /**
     * The anonymous TypeToken subclass captures the generic List<String> type, so Gson serializes
     * and parses the elements as strings.
     */
    public static Type getTypeForListOfAcceptedTerms() {
        return new TypeToken<List<String>>() {
        }.getType();
    }

    public static boolean isZalrotiaTermsAccepted() {
        List<String> list = getListOfAcceptedTerms();
        // The current signature changes whenever any of the three texts changes, so an earlier
        // acceptance no longer matches and the else branch runs.
        if (list.contains(getZalrotiaHash())) {
            return true;
        } else {
            // this code is needed for compatibility between new and old logic
            // we can mark files as accepted only in case when we never set files as accepted
            // if we have some files user shouldn't see the list again
            if (list.isEmpty() && CommonSingleton.getInstance().getAppSetting().getAgree()) {
                // Migrates the older boolean agreement into the signature list only when no
                // signature was ever saved. A non-empty list that holds only outdated signatures
                // means the user must accept again.
                setZalrotiaTermsAccepted();
                return true;
            }
            return false;
        }
    }

    /**
     * Concatenates the three int hashes as decimal text with no separator; for example, hashes 12,
     * -5 and 7 give "12-57".
     */
    private static String getZalrotiaHash() {
        return "" + getHashByFile(ZALROTIA_TERMS) +
                getHashByFile(ZALROTIA_PRIVACY) +
                LvgApplication.toString(R.string.sdk_disclaimer).hashCode();
    }

    /**
     * Sets the legacy agree flag even when the signature is already present, then appends the
     * current signature only if it is missing.
     */
    public static void setZalrotiaTermsAccepted() {
        List<String> list = getListOfAcceptedTerms();
        String zalrotiaHash = getZalrotiaHash();
        // this code is needed for compatibility between new and old logic
        CommonSingleton.getInstance().getAppSetting().setAgree(true);
        if (!list.contains(zalrotiaHash)) {
            list.add(zalrotiaHash);
            saveAcceptedClaimsList(list);
        }
    }

    /**
     * Null clears the stored value; otherwise the whole list is rewritten as JSON. In APPLY mode
     * the preference write is committed asynchronously.
     */
    protected static void saveAcceptedClaimsList(List<String> list) {
        if (list == null) {
            getStore().setListAsJson(null);
        } else {
            String json = BaseModel.getGson().toJson(list, getTypeForListOfAcceptedTerms());
            getStore().setListAsJson(json);
        }
    }

    /**
     * A null or empty hash returns false without reading storage.
     */
    protected static boolean isHashContainsInAcceptedClaimsList(String hash) {
        if (TextUtils.isEmpty(hash)) {
            return false;
        }
        List<String> termsList = getListOfAcceptedTerms();
        return termsList.contains(hash);
    }

    /**
     * Performs a read-modify-write of the stored list with no locking. An empty hash, or one
     * already present, leaves storage unchanged.
     */
    protected static void addCustomHashToAcceptedClaimsList(String hash) {
        if (TextUtils.isEmpty(hash)) {
            return;
        }
        List<String> termsList = getListOfAcceptedTerms();
        if (!termsList.contains(hash)) {
            termsList.add(hash);
            saveAcceptedClaimsList(termsList);
        }
    }

    /**
     * Both methods are bound to the same key in the TERMS_STORE preferences file, so the getter
     * returns the JSON the setter last wrote.
     */
    @SaveOption(SaveMode.APPLY)
    @FilePreferences("TERMS_STORE")
    private interface TermsStore {
        @KeyByString("LIST_OF_ACCEPTED_TERMS")
        void setListAsJson(String json);

        @KeyByString("LIST_OF_ACCEPTED_TERMS")
        String getListAsJson();
    }
}
