/*
 * Shared REST paths, fixed web addresses, login values, stream path prefixes and the JSON content
 * type, all as public static final strings.
 */
package com.zalrotia.sdk.constants;

import java.io.Serializable;

/**
 * The global constants need to login, to configure the base url.
 */

public class GlobalConstants implements Serializable{

	/**
	 * The API version label is kept apart from the paths; none of the paths below embed it.
	 */
	public static final String CURRENT_REST_API_VERSION = "v1";
	// for login
	public static final String AUTH_PATH_URL = "/api/sessions";
	/**
	 * The singular session path, distinct from the plural AUTH_PATH_URL used for login.
	 */
	public static final String SESSION_URL = "/api/session";

	public static final String PATH_URL = "/api/demonstrations";
	/**
	 * Format string; its single %s fills the path segment after demonstrations through
	 * String.format.
	 */
	public static final String API_URL_UPLOAD_VIDEO = "/api/demonstrations/%s/videos";
	/**
	 * Ends with a slash so that a segment can be appended directly.
	 */
	public static final String API_PHOTOS_URL = "/api/photos/";
	/**
	 * Two placeholders, in order: the uuid_hash value first, then file_chunkable_type. Values are
	 * inserted as given and are not URL-encoded here.
	 */
	public static final String CHUNK_URL = "/api/file_chunks?uuid_hash=%s&file_chunkable_type=%s";

	public static final String API_RESET_PASSWORD = "/api/password";
	public static final String SEND_EMAIL_URL = "/api/tools/send_mail";
	public static final String VERSION_URL = "/api/versions";

	public static final String TICKETS_URL = "/api/tickets";
	public static final String SETTINGS_URL = "/api/settings";
	public static final String API_VIDEOS_URL = "/api/videos";
	/**
	 * BOOKMARKS and VIDEOS_URL have no /api prefix, unlike the paths above.
	 */
	public static final String BOOKMARKS = "/bookmarks";
	public static final String VIDEOS_URL = "/videos";
	public static final String ABOUT_URL = "http://www.vendor.example";
	public static final String TERMS_URL = "http://www.vendor.example/terms";
	public static final String PRIVACY_URL = "http://www.vendor.example/privacy";

	// for auth
	public static final String USERNAME = "ios";
	public static final String PASSWORD = "YOUR_PASSWORD";

	/**
	 * Both stream prefixes end with a slash, ready for a name to be appended.
	 */
	public static final String PATH = "live/";
	public static final String TEST_PATH = "speedtest/";
	
	public static final String CONTENT_TYPE_APP_JSON = "application/json";
	
}
