/*
 * Holds assistance content for a ticket (a place, guide steps and help text) and offers two ways
 * to persist data. updateStoredModel writes one model into the locally stored details of the
 * current claim's ticket. Per-ticket checklists of strings are kept separately as one JSON map
 * from ticket id to list in a file-backed preferences store. Each checklist read or write loads
 * and parses the whole map, and clearAll drops it.
 */
package restmodule.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.orange_box.storebox.StoreBox;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

import restmodule.models.ticket.TicketDetailed;

public class AssistanceModel {

    @SerializedName("place")
    private String place;
    @SerializedName("guide")
    private List<Guide> guideList;
    @SerializedName("help")
    private Help help;

    public String getPlace() {
        return place;
    }

    public List<Guide> getGuideList() {
        return guideList;
    }

    public Help getHelp() {
        return help;
    }

    /**
     * @param assistanceModel new object to write to Ticket
     */
    public static synchronized void updateStoredModel(final AssistanceModel assistanceModel) {
        // Maps the current claim id to its ticket id through local claim records, then loads that
        // ticket's stored details; nothing is written if no details are found.
        Long claimId = CommonSingleton.getInstance().getCurrentTicketId();

        TicketDetailed ticket = ClaimDetails.fromLocal(Claims.getClaimById(claimId.longValue()).getTicketId());
        if (ticket == null) {
            return;
        }
        // Replaces any earlier assistance list with a one-element list, so only the newest model
        // is kept; synchronized stops two calls from interleaving their load and save.
        List<AssistanceModel> assistanceModelList = new ArrayList<>();
        assistanceModelList.add(assistanceModel);
        ticket.setAssistanceModelList(assistanceModelList);
        ClaimDetails.toLocal(ticket);
    }

    /**
     * Guide step as sent in JSON; the forward, backward and parent fields hold uid strings of
     * other steps, and isChecked is the only field with a setter.
     */
    public static class Guide {
        @SerializedName("key")
        private String key;
        @SerializedName("kind")
        private String kind;
        @SerializedName("title")
        private String title;
        @SerializedName("label")
        private String label;
        @SerializedName("uid")
        private String uid;
        @SerializedName("forward_uid")
        private String forward_uid;
        @SerializedName("parent_uid")
        private String parent_uid;
        @SerializedName("backward_uid")
        private String backward_uid;
        @SerializedName("checked")
        private boolean isChecked;

        public boolean isChecked() {
            return isChecked;
        }

        public String getKind() {
            return kind;
        }

        public String getTitle() {
            return title;
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public String getUid() {
            return uid;
        }

        public String getForward_uid() {
            return forward_uid;
        }

        public String getParent_uid() {
            return parent_uid;
        }

        public String getBackward_uid() {
            return backward_uid;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }
    }

    public static class Help {
        @SerializedName("title")
        private String title;
        @SerializedName("messages")
        private List<String> messages;

        public String getTitle() {
            return title;
        }

        public List<String> getMessages() {
            return messages;
        }
    }

    /*******LOCAL STORE*******/
    @SaveOption(SaveMode.APPLY)
    @FilePreferences(value = "ASSISTANCE_STORE")
    interface Store {
        /**
         * Both methods use the same key, so the getter returns whatever saveJson last wrote; apply
         * mode writes to disk asynchronously.
         */
        @KeyByString(value = "SAVED_JSON")
        void saveJson(String json);

        @KeyByString(value = "SAVED_JSON")
        String getJson();
    }

    public static List<String> getStoredCheckList(Context context, Long ticketId) {
        //a missing ticket id is stored under 0L
        if (ticketId == null) {
            ticketId = 0L;
        }
        // Returns the list stored for this id, or a new empty list that isn't saved until
        // storeCheckList runs; ticket 42 with no entry yields an empty list.
        HashMap<Long, List<String>> allStoredLists = getAllStoredLists(context);

        if (allStoredLists.containsKey(ticketId) && null != allStoredLists.get(ticketId)) {
            return allStoredLists.get(ticketId);
        } else {
            return new ArrayList<>();
        }
    }

    public static HashMap<Long, List<String>> getAllStoredLists(Context context) {
        Store store = StoreBox.create(context, Store.class);
        Type typeToken = getDefaultTypeToken();
        // A missing or empty stored string parses to null, which is replaced below so callers
        // always get a mutable map.
        HashMap<Long, List<String>> outMap = BaseModel.getGson().fromJson(store.getJson(), typeToken);
        if (outMap == null) {
            outMap = new HashMap<>();
        }
        return outMap;
    }

    public static void storeCheckList(Context context, List<String> checkList, Long ticketId) {
        //a missing ticket id is stored under 0L
        if (ticketId == null) {
            ticketId = 0L;
        }
        HashMap<Long, List<String>> allStoredLists = getAllStoredLists(context);

        // A list already stored for the same id is replaced rather than merged, and the other
        // tickets' lists are written back unchanged.
        allStoredLists.put(ticketId, checkList);

        Store store = StoreBox.create(context, Store.class);
        Type typeToken = getDefaultTypeToken();
        store.saveJson(BaseModel.getGson().toJson(allStoredLists, typeToken));

    }

    /**
     * Gson writes the Long keys as JSON object name strings and turns them back into Long through
     * this type.
     */
    private static Type getDefaultTypeToken() {
        return new TypeToken<HashMap<Long, List<String>>>() {
        }.getType();
    }

    public static void clearAll() {
        Store store = StoreBox.create(LvgApplication.getContext(), Store.class);
        //Saving null clears the stored json.
        store.saveJson(null);
    }



}
