/*
 * Log tag strings grouped by area: configuration and connection, traffic and speed measurement,
 * and user actions such as stopping and snapshots. The string value, not the constant name, is
 * what appears in log output, so filters must match the values.
 */
package com.zalrotia.sdk.constants;

/**
 *	Logs maker to provide filtering logs during debugging.
 */
public class TagsLogs
{
/*============================== CONFIGURATION AND CONNECTION ==================================*/

	public static final String LVG_CONFIGURED_SETTINGS = "LVG_CONFIGURED_SETTINGS";
	/**
	 * Its value says GOT, not RECEIVED, so log filters must use the value.
	 */
	public static final String LVG_RECEIVED_SETTINGS = "LVG_GOT_SETTINGS";
    public static final String LVG_CONNECTION_TIMEOUT = "LVG_CONNECTION_TIMEOUT";
    /**
     * One of the few tags without the LVG prefix; the two UPLOAD_PROCESS tags below also lack it.
     */
    public static final String MANAGER_PROCESS_CMD = "MANAGER_PROCESS_CMD";


/*============================== CONNECTION TRAFFIC PROGRESS ==================================*/
	public static final String LVG_PUSH_TRAFFIC_TCP = "LVG_PUSH_TRAFFIC_TCP";
	/**
	 * The push and pull tags are separate for TCP and UDP, one tag for each direction and
	 * protocol.
	 */
	public static final String LVG_PUSH_TRAFFIC_UDP= "LVG_PUSH_TRAFFIC_UDP";
	public static final String LVG_PULL_TRAFFIC_TCP = "LVG_PULL_TRAFFIC_TCP";
	public static final String LVG_PULL_TRAFFIC_UDP = "LVG_PULL_TRAFFIC_UDP";
    public static final String UPLOAD_PROCESS_SPEED = "UPLOAD_PROCESS_SPEED";
    public static final String UPLOAD_PROCESS_CMD = "UPLOAD_PROCESS_CMD";

    /**
     * The speedtest tag values shorten the word to SPEEDTST, unlike their constant names.
     */
    public static final String LVG_SPEEDTEST_PROGRESS_SPEED = "LVG_SPEEDTST_PROGRESS";
    public static final String LVG_SPEEDTEST_RESULT_SPEED = "LVG_SPEEDTST_RES_SPEED";
    public static final String LVG_STREAM_QUALITY_MODE = "LVG_STREAM_QUALITY_MODE";
    public static final String LVG_PING_DELAY = "LVG_PING_DELAY";


/*============================== ACTIONS LOGS ==================================*/
    public static final String LVG_STOP_ACTION = "LVG_STOP_ACTION";
    // snapshot actions
    public static final String LVG_SNAPSHOT_STATUS = "LVG_SNAPSHOT_STATUS";
    /**
     * The limit and speed tags pair with the snapshot status tag above under the snapshot actions
     * group.
     */
    public static final String LVG_SNAPSHOT_LIMIT = "LVG_SNAPSHOT_LIMIT";
    public static final String LVG_SNAPSHOT_SPEED = "LVG_SNAPSHOT_SPEED";
    public static final String LVG_HTTP_REQUEST = "LVG_HTTP_REQUEST";
	public static final String LVG_VALIDATE_DEMO_CODE = "LVG_VALIDATE_DEMO_CODE";
	/**
	 * The value shortens both QUALITY and SPEEDTEST, unlike the constant name.
	 */
	public static final String LVG_STREAM_QUALITY_SPEEDTEST = "LVG_STREAM_QTY_SPEEDTST";

}
