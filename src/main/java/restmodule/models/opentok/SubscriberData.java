package restmodule.models.opentok;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import restmodule.models.BaseModel;

/**
 * The user behind a remote stream, parsed from the connection data of the stream. The stream id
 * is not in that data and is set after parsing.
 */
public class SubscriberData {

    /**
     * Null when the connection data has no "user" object, so getUser() may return null.
     */
    @SerializedName("user")
    @Expose
    private User user;

    private String streamId;

    public User getUser() {
        return user;
    }

    public String getStreamId() {
        return streamId;
    }

    /**
     * Called after parsing; until then getStreamId() returns null.
     */
    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    /**
     * Two entries parsed from the same stream give the same text, which is how a list entry is
     * matched.
     */
    @Override
    public String toString() {
        return BaseModel.getGson().toJson(this, getType());
    }

    /**
     * Type passed to Gson when parsing the connection data.
     */
    public static Type getType() {
        // The anonymous subclass captures SubscriberData as the Type Gson parses into.
        return new TypeToken<SubscriberData>() {
        }.getType();
    }

    public static class User {

        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("avatar")
        @Expose
        private String avatar;

        public String getName() {
            return name;
        }

        public String getAvatar() {
            return avatar;
        }
    }
}
