package com.zalrotia.sdk2.net;

/**
 * Request ids
 */
public class ReqId {
    /**
     * Get user profile
     */
    public static final int GET_USER_PROFILE = 1;

    /**
     * Get api versions
     */
    public static final int GET_API_VERSIONS = 2;

    /**
     * Login user in system
     */
    public static final int LOGIN = 3;

    /**
     * Get lvg settings
     */
    public static final int GET_SETTINGS = 4;

    /**
     * Get(download) ticket details
     */
    public static final int GET_TICKET_DETAILS = 5;

    /**
     * Get ticket list
     */
    public static final int LOAD_MORE_TICKETS = 6;

    /**
     * Get s3UploadAvatarSettings
     */
    public static final int GET_S3_UPLOAD_AVATAR_SETTINGS = 7;

    /**
     * Accept assignment
     */
    public static final int ACCEPT_ASSIGMENT = 8;

    /**
     * Accept arrival
     */
    public static final int ACCEPT_ARRIVAL = 9;

    /**
     * Inform server about inspection complete
     */
    public static final int INSPECTION_COMPLETE = 10;

    /**
     * Get VOIP capability token by ticket id
     */
    public static final int GET_VOIP_FOR_TICKET = 11;


    /**
     * Get ticket
     */
    public static final int GET_TICKET = 12;

    /**
     * Create ticket
     */
    public static final int CREATE_TICKET = 13;

    /**
     * Update ticket
     */
    public static final int UPDATE_TICKET = 14;

    /**
     * Create note for ticket
     */
    public static final int CREATE_NOTE = 15;

    /**
     * Get search ticket
     */
    public static final int GET_SEARCH_TICKET = 16;

    /**
     * Create ticket shares
     */
    public static final int CREATE_TICKET_SHARES = 17;

    /**
     * Claim manually set on current user
     */
    public static final int CLAIM_ASSIGNED_TO_ME = 18;

    /**
     * Get fresh ticket list from server
     */
    public static final int REFRESH_TICKETS = 19;

    /**
     * Complete job in ticket
     */
    public static final int JOB_COMPLETE = 20;

    /**
     * Complete roof
     */
    public static final int ROOF_COMPLETE = 21;

    /**
     * Complete emtpy trades flow
     */
    public static final int ROOF_COMPLETE_EMPTY_TRADES_FLOW = 22;

    /**
     * Refresh notes
     */
    public static final int REFRESH_NOTES = 23;

    /**
     * Load some notes for current ticket (by pagin)
     */
    public static final int LOAD_MORE_NOTES = 24;

    /**
     * Send deep link
     */
    public static final int SEND_DEEP_LINK = 25;


    /**
     * Get SelfService ticket list
     */
    public static final int GET_SELF_SERVICE_TICKETS = 26;

    /**
     * Get SelfService ticket details
     */
    public static final int GET_SELF_SERVICE_TICKET_DETAILS = 27;

    /**
     * Ticket getting report settings
     */
    public static final int GET_REPORT_SETTINGS = 28;
    /**
     * Ids are distinct integers used to match requests to events; add new ones with an unused
     * value and do not renumber existing ones.
     */
    public static final int GET_REPORT = 29;
    public static final int POST_REPORT = 30;
    public static final int GET_TICKET_DETAILS_WITH_FCM_TOKEN = 31;
    public static final int GET_API_END_POINT = 32;
    public static final int RESET_PASSWORD = 33;
    public static final int GET_SHARE_TICKET = 34;
    public static final int DELETE_SHARE_TICKET = 35;
    public static final int SET_INSPECTOR_AVAILABLE = 36;
    public static final int DELETE_INSPECTOR_AVAILABLE = 37;
    /**
     * Location-based variants of the ticket list requests, kept separate from LOAD_MORE_TICKETS
     * and REFRESH_TICKETS so responses can be told apart.
     */
    public static final int LOAD_MORE_TICKETS_BY_LOCATION = 38;
    public static final int REFRESH_TICKETS_BY_LOCATION = 39;


}
