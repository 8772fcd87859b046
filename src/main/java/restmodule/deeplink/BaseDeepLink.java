/*
 * Parses a deep-link JSON string into its action, auth credentials and environment, and keeps the
 * raw text so the same payload can be parsed again into a subclass. Callers build it with
 * createBaseDeepLink, test isAction against the ACTION constants, then call createObject with the
 * matching subclass.
 */
package restmodule.deeplink;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;

import restmodule.models.BaseModel;
import restmodule.models.Env;

public class BaseDeepLink implements Serializable {

    public static final String ACTION_VIEW_NOTE = "note_view";
    public static final String ACTION_TICKET_VIEW = "ticket_view";
    public static final String ACTION_ASSIGNMENT_ACCEPT = "assignment_accept";
    public static final String ACTION_SELF_SERVICE = "self_service";
    public static final String ACTION_CHECKIN = "checkin";

    @SerializedName("action")
    @Expose
    public String action;

    @SerializedName("auth_token")
    @Expose
    public String authToken;

    @SerializedName("auth_key")
    @Expose
    public String authKey;

    @SerializedName("auth_user_id")
    @Expose
    public String authUserId;

    @SerializedName("env")
    @Expose
    private Env env;

    public String json;

    public static BaseDeepLink createBaseDeepLink(String json) {
        Type deepLinkType = new TypeToken<BaseDeepLink>() {
        }
                .getType();

        BaseDeepLink deepLink = BaseModel.getGson()
                .fromJson(json, deepLinkType);

        // createObject parses this stored text, so it must be set before any subclass is created.
        deepLink.json = json;

        return deepLink;
    }

    public <T> T createObject(Class<T> classOfT) {
        return BaseModel.getGson().fromJson(json, classOfT);
    }

    /**
     * Comparison ignores case, and a stored null action gives false; a null argument throws
     * NullPointerException.
     */
    public boolean isAction(String action) {
        return action.equalsIgnoreCase(this.action);
    }

    public Env getEnv() {
        return env;
    }
}
