/*
 * Gson-mapped source tag holding an id, a name and a type. It can build a combined key string from
 * the type and id, and it converts to and from JSON through the inherited gson instance. Its
 * string form is just its name.
 */
package restmodule.models.ticket;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import restmodule.models.BaseModel;

/**
 * Represents a Source tag
 *
 */

public class SourceTag extends BaseModel {

    /**
     * There is no default, so this stays null until set; getSourceTagOrTenantId then treats the id
     * as absent.
     */
    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("name")
    private String name = "";

    @Expose
    @SerializedName("type")
    private String type = "";

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns "type_id", "type" or "id" depending on which of type and id
     * are set, or null if neither is.
     */
    public String getSourceTagOrTenantId() {
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(this.type)) {
            sb.append(this.type);
        }

        // The separator is added only when both parts will be written, so a lone type or id never
        // gets a stray underscore.
        if (!TextUtils.isEmpty(this.type) && this.id != null) {
            sb.append("_");
        }

        if (this.id != null) {
            sb.append(String.valueOf(this.id));
        }

        // For example, type "web" with id 7 gives "web_7", an empty type with id 7 gives "7", and
        // an empty type with a null id gives null.
        return sb.length() > 0 ? sb.toString() : null;
    }

    public static String toJSON(SourceTag source) {
        Type sourceType = new TypeToken<SourceTag>() {}.getType();
        // The explicit TypeToken fixes the target type for Gson serialization of the given tag.
        return gson.toJson(source, sourceType);
    }

    public static SourceTag fromJSON(String json) {
        Type sourceType = new TypeToken<SourceTag>() {}.getType();
        return gson.fromJson(json, sourceType);
    }
}
