/*
 * Action strings for intents about connection, location, live video and photo status changes.
 */
package com.zalrotia.sdk.constants;

public class IntentConstants {

	public static final String CONNECTION_STATE_CHANGED = "com.zalrotia.CONNECTION_STATE_CHANGED";
	public static final String LOCATION_CHANGED = "com.zalrotia.LOCATION_CHANGED";
	public static final String VIDEO_LIVE_UPDATE = "com.zalrotia.VIDEO_LIVE_UPDATE";
	public static final String PHOTO_ACTION_STATUS = "com.zalrotia.PHOTO_ACTION_STATUS";
	/**
	 * Lacks the package prefix that the other actions carry.
	 */
	public static final String INCOMING_CALL_SELFSERVICE = "INCOMING_CALL_SELFSERVICE";
}
