/*
 * Holds the string constants shared by the REST layer: HTTP header names and values, server route
 * paths, and the form and query parameter keys sent to the server. The class is final and declares
 * only public static final strings, so it carries no state and nothing has to be called in any
 * order. Route paths with a braced segment pair with a key constant spelled the same way, such as
 * VIDEO_URL's {demonstration_id} and DEMONSTRATION_ID.
 */
package restmodule.net;

/**
 * REST API URLs, header names and field names
 *
 */
public final class RestConstants {

    /*
    Header Fields
     */
    public final static String HEADER_AUTH_TOKEN = "Zalrotia-Auth-Token";
    /**
     * Session credential headers for the main API; the self-service pair further down uses
     * different header names, so requests from the two flows must pick the matching set.
     */
    public final static String HEADER_AUTH_KEY = "Zalrotia-Auth-Key";
    public final static String HEADER_API_TOKEN = "Zalrotia-Api-Token";
    public final static String HEADER_APP = "Zalrotia-Application";
    public final static String HEADER_USER_AGENT = "User-Agent";
    public final static String HEADER_API_VERSION = "Zalrotia-Api-Version";
    /**
     * Header names and their values come as separate constants, here and for Accept below, so the
     * name and its value are added together as a pair.
     */
    public final static String HEADER_CONTENT_TYPE_KEY = "Content-Type";
    public final static String HEADER_CONTENT_TYPE_VALUE = "application/json";
    public final static String HEADER_ACCEPT_KEY = "Accept";
    /**
     * The Accept value picks the API version through a vendor media type; the V2 variant further
     * down differs only in its version tag.
     */
    public final static String HEADER_ACCEPT_VALUE_V1 = "application/vnd.zalrotia-v1+json";
    /**
     * These headers for only self-service purpose
     */
    public final static String HEADER_SELFSERVICE_AUTH_TOKEN = "Self-Service-Auth-Token";
    public final static String HEADER_SELFSERVICE_AUTH_KEY = "Self-Service-Auth-Key";
    /**
     * These headers are for the API v2
     */
    public final static String HEADER_ACCEPT_VALUE_V2 = "application/vnd.zalrotia-v2+json";

    /*
        API Route Names
     */
    public static final String VERSION_URL = "/api/versions";
    /**
     * Routes carry no scheme or host, so the server they reach depends on the base URL they are
     * combined with.
     */
    public static final String AUTH_URL = "/api/sessions";
    public static final String RESET_PASSWORD_URL = "/api/password";
    public static final String SETTINGS_URL = "/api/settings";
    public static final String DEMONSTRATION_URL = "/api/demonstrations";
    /**
     * The {demonstration_id} segment takes a demonstration id; the key constant DEMONSTRATION_ID
     * further down has the same spelling.
     */
    public static final String VIDEO_URL = "/api/demonstrations/{demonstration_id}/videos";
    /**
     * Both video routes take {video_hash_uuid}, spelled like VIDEO_UUID and not like
     * VIDEO_UUID_HASH_FIELD, whose words come in the other order.
     */
    public static final String LIVE_VIDEOS_URL = "/api/videos/{video_hash_uuid}/live";
    public static final String STOP_VIDEOS_URL = "/api/videos/{video_hash_uuid}/stop";
    /**
     * Unlike the other routes this one ends with a slash; PUT_PHOTO_URL addresses a single photo
     * through {photo_hash_uuid}, spelled like PHOTO_UUID.
     */
    public static final String PHOTOS_URL = "/api/photos/";
    public static final String PUT_PHOTO_URL = "/api/photos/{photo_hash_uuid}";
    public static final String TICKETS_URL = "/api/tickets";



    /*
        API Field Names
     */
    public static final String API_TOKEN = "api_token";
    /**
     * Bracketed keys follow the nested form convention: app[name] sends name as a member of an app
     * object, and the demonstration, video, photo and ticket groups below work the same way.
     */
    public static final String APP_NAME = "app[name]";
    public static final String APP_VERSION = "app[version]";
    public static final String APP_PLATFORM = "app[platform]";

    public static final String AUTH_KEY = "auth_key";
    public static final String AUTH_TOKEN = "auth_token";
    public static final String AUTH_USER_EMAIL_FIELD = "user[email]";
    /**
     * Two email keys exist, the nested user[email] and the bare email; they are distinct
     * parameters and are not interchangeable.
     */
    public static final String AUTH_EMAIL_FIELD = "email";
    public static final String AUTH_PASSWORD_FIELD = "password";

    public static final String DEM_CREATED_AT_FIELD = "demonstration[created_at]";
    public static final String DEM_DEVICE_APP_UUID_FIELD = "demonstration[device_app_uuid]";
    public static final String DEM_DEVICE_OS_VERSION_FIELD = "demonstration[device_os_version]";
    public static final String DEM_DEVICE_MODEL_FIELD = "demonstration[device_model]";
    public static final String DEM_DEVICE_TYPE_FIELD = "demonstration[device_type]";
    public static final String DEM_DEVICE_UUID_FIELD = "demonstration[device_uuid]";
    public static final String DEM_APP_VERSION_FIELD = "demonstration[app_version]";
    public static final String DEM_APP_NAME_FIELD = "demonstration[app_name]";
    public static final String DEM_API_VERSION_FIELD = "demonstration[api_version]";
    public static final String DEM_TICKET_ID_FIELD = "demonstration[ticket_id]";
    public static final String DEM_LATITUDE_FIELD = "demonstration[latitude]";
    public static final String DEM_LONGITUDE_FIELD = "demonstration[longitude]";
    /**
     * The server field here is coordinates_mode, although the constant is named PROVIDER.
     */
    public static final String DEM_COORDINATES_PROVIDER = "demonstration[coordinates_mode]";

    public static final String VIDEO_UUID = "video_hash_uuid";
    /**
     * Same words as VIDEO_UUID in the other order; the two strings are different keys.
     */
    public static final String VIDEO_UUID_HASH_FIELD = "video_uuid_hash";
    public static final String VIDEO_NETWORK_TYPE_FIELD= "video[network_type]";
    public static final String VIDEO_NETWORK_CARRIER_FIELD = "video[network_carrier]";
    public static final String VIDEO_BANDWIDTH_LEVEL = "video[video_bandwidth_level]";
    public static final String VIDEO_AVG_QUALITY_FIELD = "video[avg_quality]";
    public static final String VIDEO_AVG_FPS_FIELD = "video[avg_fps]";
    public static final String VIDEO_BITRATE_FIELD = "video[video_bitrate]";
    public static final String VIDEO_AUDIO_RECORDING_STATUS_FIELD = "video[audio_recording_status]";
    public static final String VIDEO_AUDIO_CHANNELS_FIELD = "video[audio_channels]";
    public static final String VIDEO_AUDIO_BITRATE_FIELD = "video[audio_bitrate]";
    public static final String VIDEO_TENANT_ID_FIELD = "video[tenant_id]";
    public static final String VIDEO_WIDTH_FRAME_FIELD = "video[width]";
    public static final String VIDEO_HEIGHT_FRAME_FIELD = "video[height]";
    public static final String VIDEO_LATITUDE_FIELD = "video[latitude]";
    public static final String VIDEO_LONGITUDE_FIELD = "video[longitude]";
    /**
     * The stop reason is sent as a bare key, not inside video[...] like the other video fields.
     */
    public static final String VIDEO_STOP_REASON_FIELD = "reason";

    public static final String METADATA_APP_ID = "metadata[app_id]";
    public static final String METADATA_DEVICE_ID = "metadata[device_id]";
    public static final String METADATA_FILE_PATH = "metadata[file_path]";

    public static final String PHOTO_UUID = "photo_hash_uuid";
    public static final String PHOTO_FILE_BYTES = "photo[file]";
    public static final String PHOTO_THUMBNAIL = "photo[thumbnail]";
    public static final String PHOTO_FILE_SIZE = "photo[file_size]";
    public static final String PHOTO_FILE_CHECKSUM = "photo[file_checksum]";
    public static final String PHOTO_LATITUDE_FIELD = "photo[latitude]";
    public static final String PHOTO_LONGITUDE_FIELD = "photo[longitude]";
    public static final String PHOTO_POSITION_FIELD = "photo[position]";

    /**
     * Two bracket levels put customer details in a customer_attributes object inside the ticket
     * object, while the reference id and coordinates sit directly on the ticket.
     */
    public static final String TICKET_FIRST_NAME_FIELD = "ticket[customer_attributes[first_name]]";
    public static final String TICKET_LAST_NAME_FIELD = "ticket[customer_attributes[last_name]]";
    public static final String TICKET_ADDRESS_FIELD = "ticket[customer_attributes[address]]";
    public static final String TICKET_ACCOUNT_UID_FIELD = "ticket[customer_attributes[account_uid]]";
    public static final String TICKET_REFERENCE_UID_FIELD = "ticket[reference_uid]";
    public static final String TICKET_LATITUDE_FIELD = "ticket[latitude]";
    public static final String TICKET_LONGITUDE_FIELD = "ticket[longitude]";

    /*
        GET Request
     */
    public static final String Q_S = "q[s]";
    /**
     * Query keys for list requests sit under q; Q_ORIGIN ends in empty brackets, the array form,
     * so each value of an origin is sent under the same repeated key.
     */
    public static final String Q_WITHIN = "q[within]";
    public static final String Q_BY_DISTANCE = "q[by_distance]";
    public static final String Q_ORIGIN = "q[origin][]";
    public static final String COUNT = "count";
    public static final String DEMONSTRATION_ID = "demonstration_id";
    /**
     * A separate key from DEMONSTRATION_ID; one cannot stand in for the other.
     */
    public static final String DEMONSTRATION_UUID_HASH_FIELD = "demonstration_uuid_hash";

}
