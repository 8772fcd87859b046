/*
 * Describes one configurable custom field as a layout id, a text view id and a key. Static helpers
 * keep the field definitions and an enabled flag in file preferences through StoreBox, and they
 * read, merge and flatten a ticket's custom-field values. Only setEnabled creates the preference
 * store, so until it runs, setResources does nothing, getResources returns an empty array and
 * isEnabled returns false. Ticket values go through Gson: they become a String map, are edited,
 * and are turned back into a generic Object on the ticket.
 */
package com.zalrotia.sdk2.model;

import android.content.Context;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.orange_box.storebox.StoreBox;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

import restmodule.models.BaseModel;

public class CustomFields extends BaseModel {

    /**
     * APPLY writes asynchronously. Each getter and setter pair shares one key in the
     * CUSTOM_FIELDS_CONFIG file.
     */
    @SaveOption(SaveMode.APPLY)
    @FilePreferences("CUSTOM_FIELDS_CONFIG")
    private interface ICustomFields {

        @KeyByString("key_is_custom_fields_enabled")
        boolean isEnabled();

        @KeyByString("key_is_custom_fields_enabled")
        void setEnabled(boolean enabled);

        @KeyByString("key_resources")
        String getRawResources();

        @KeyByString("key_resources")
        void setRawResources(String rawString);
    }

    private int rootView;
    private int viewTextId;
    private String key;

    public CustomFields(int rootView,
                        int viewTextId,
                        String key) {
        this.rootView = rootView;
        this.viewTextId = viewTextId;
        this.key = key;
    }

    public int getRootViewResId() {
        return rootView;
    }

    public String getKey() {
        return key;
    }

    public int getViewTextId() {
        return viewTextId;
    }

    /**
     * Null until setEnabled first runs; every static method here uses it.
     */
    private static ICustomFields customFieldsConfig;

    public static void setResources(CustomFields fields[]) {
        if (customFieldsConfig != null) {
            Type type = new TypeToken<CustomFields[]>() {
            }.getType();
            String rawString = gson.toJson(fields, type);
            customFieldsConfig.setRawResources(rawString);
        }
    }

    public static CustomFields[] getResources() {
        if (customFieldsConfig != null && customFieldsConfig.getRawResources() != null) {
            Type type = new TypeToken<CustomFields[]>() {
            }.getType();
            return gson.fromJson(customFieldsConfig.getRawResources(), type);
        }

        // Returns an empty array rather than null when there is no store or nothing was saved.
        return new CustomFields[0];
    }

    public static void setEnabled(Context context, boolean flag) {
        if (customFieldsConfig == null) {
            customFieldsConfig = StoreBox.create(context, ICustomFields.class);
        }

        customFieldsConfig.setEnabled(flag);
    }

    public static boolean isEnabled() {
        return customFieldsConfig != null && customFieldsConfig.isEnabled();

    }

    public static HashMap<String, String> parseCustomFields(restmodule.models.ticket.Ticket ticket) {
        if (ticket.getCustomFields() == null) {
            return new HashMap<String, String>();
        }

        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        // Round-trips through JSON so whatever structure the ticket holds becomes a
        // String-to-String map. A null value gives a new empty map.
        return gson.fromJson(gson.toJson(ticket.getCustomFields()), type);
    }

    public static void updateCustomFields(restmodule.models.ticket.Ticket ticket, HashMap<String, EditText> customFields) {

        HashMap<String, String> hashMap = parseCustomFields(ticket);

        for (Map.Entry<String, EditText> entry : customFields.entrySet()) {
            // Text from each EditText overwrites any existing value under the same key. Keys not
            // in the widget map keep their old values.
            hashMap.put(entry.getKey(), entry.getValue().getText().toString());
        }

        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        String rawString = gson.toJson(hashMap, type);
        type = new TypeToken<Object>() {
        }.getType();
        // Deserializing as Object gives Gson's generic map form rather than a HashMap.
        ticket.setCustomFields(gson.fromJson(rawString, type));

    }

    public static HashMap<String, String> makeNewCustomFields(HashMap<String, EditText> customFields) {

        HashMap<String, String> resultHash = new HashMap<>();


        for (Map.Entry<String, EditText> entry : customFields.entrySet()) {
            // Example: key color with text red becomes ticket[custom_fields][color] mapped to red.
            // cleanOfflineData later strips this form-style key.
            resultHash.put("ticket[custom_fields][" + entry.getKey() + "]", entry.getValue().getText().toString());
        }

        // Returns null, not an empty map, when no widgets were given.
        if (resultHash.size() == 0) {
            return null;
        }
        return resultHash;
    }

    public static void addCustomFieldsToTicket(restmodule.models.ticket.Ticket ticket, Map<String, String> customFields) {
        HashMap<String, String> hashMap = parseCustomFields(ticket);

        for (Map.Entry<String, String> entry : customFields.entrySet()) {
            // Same merge as updateCustomFields, but with plain string values.
            hashMap.put(entry.getKey(), entry.getValue());
        }
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        String rawString = gson.toJson(hashMap, type);

        type = new TypeToken<Object>() {
        }.getType();
        ticket.setCustomFields(gson.fromJson(rawString, type));
    }


    public static Map<String, String> convertObjectToMap(Object obj) {
        if (obj != null) {
            // Only casts the object; it neither copies nor converts it.
            return (Map<String, String>) obj;
        }

        return null;
    }


    public static Object cleanOfflineData(Object object) {
        if (object == null) {
            return null;
        }

        try {
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            String rawString = gson.toJson(object);


            HashMap<String, String> hashMap = gson.fromJson(rawString, type);

            Map<String, String> resultMap = new HashMap<>();

            Set<Map.Entry<String, String>> set = hashMap.entrySet();

            for (Map.Entry<String, String> entry : set) {
                String key = entry.getKey();
                String value = entry.getValue();

                // Example: ticket[custom_fields][color] loses the prefix to give [color], then
                // both bracket kinds are removed, leaving color. Keys without the prefix pass
                // through unchanged.
                if (entry.getKey().contains("ticket[custom_fields]")) {
                    key = key.replace("ticket[custom_fields]", "");
                    // Brackets are removed anywhere in the rest of the key, so
                    // ticket[custom_fields][a][b] collapses to ab.
                    key = key.replaceAll("\\[", "");
                    key = key.replaceAll("]", "");
                }

                resultMap.put(key, value);
            }

            type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            rawString = gson.toJson(resultMap, type);

            type = new TypeToken<Object>() {
            }.getType();


            return gson.fromJson(rawString, type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }
}
