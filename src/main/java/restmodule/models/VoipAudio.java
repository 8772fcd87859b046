/*
 * Gson model of a VoIP audio record holding its numeric id and state string.
 */
package restmodule.models;

import com.google.gson.annotations.SerializedName;

public class VoipAudio {

    public static final String STATE_PENDING = "pending";

    @SerializedName("id")
    public Integer id;

    @SerializedName("state")
    public String state;


}
