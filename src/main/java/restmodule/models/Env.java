/*
 * Holds two URLs read from the JSON keys root_url and work_url. The getters and setters do no
 * checks, so either URL is null when its key is missing.
 */
package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Env {

    @SerializedName("root_url")
    @Expose
    private String rootUrl;
    @SerializedName("work_url")
    @Expose
    private String workUrl;

    /**
     * 
     * @return
     *     The rootUrl
     */
    public String getRootUrl() {
        return rootUrl;
    }

    /**
     * 
     * @return
     *     The workUrl
     */
    public String getWorkUrl() {
        return workUrl;
    }

    /**
     * 
     * @param rootUrl
     *     The root_url
     */
    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    /**
     * 
     * @param workUrl
     *     The work_url
     */
    public void setWorkUrl(String workUrl) {
        this.workUrl = workUrl;
    }

}
