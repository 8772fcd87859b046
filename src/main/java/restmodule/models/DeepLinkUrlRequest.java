package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Asks the server for a deep link of the given type to a ticket, e.g. "customer_portal".
 */
public class DeepLinkUrlRequest {

    @SerializedName("type")
    @Expose
    private String type;

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The builder keeps only the type; build() copies whatever was last set, null if never set.
     */
    public static final class Builder {
        private String type;

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        /**
         * Each call makes a new request, so one builder can make several.
         */
        public DeepLinkUrlRequest build() {
            DeepLinkUrlRequest request = new DeepLinkUrlRequest();
            request.setType(type);
            return request;
        }
    }
}
