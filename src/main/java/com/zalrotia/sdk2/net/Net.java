package com.zalrotia.sdk2.net;

import android.content.Context;
import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.models.ticket.SourceTag;
import restmodule.models.ticket.Ticket;
import restmodule.net.rest.RestTicket;
import restmodule.net.wrappers.ReportWrapper;

import retrofit.Callback;

/**
 * Class-wrapper for RestManager for avoiding duplicating code in descendants
 */
public interface Net {
    /**
     * Get user profile
     *
     * @param context  android context
     * @param metaData metadata requester
     * @param session  session current user
     */
    void getUserProfile(Context context, NetMetaData metaData, Session session);


    /**
     * Get api versions
     *
     * @param metaData metadata requester
     */
    void getApiVersions(NetMetaData metaData);


    /**
     * Login user in system
     *
     * @param metaData metadata requester
     * @param email    username
     * @param password user password
     */
    void login(NetMetaData metaData, String email, String password);

    /**
     * Get lvg settings
     *
     * @param metaData           metadata requester
     * @param userId             userId
     * @param localSettingsByVer local settings version
     */
    void getSettings(NetMetaData metaData, String userId, Integer localSettingsByVer);

    /**
     * Get report settings
     *
     * @param metaData metadata requester
     */
    void getReportSettings(NetMetaData metaData);

    /**
     * Looks up report settings for a ticket; MainNetManager passes this id to the by-ticket-id
     * request.
     */
    void getReportSettings(NetMetaData metaData, final int forms_id);

    /**
     * MainNetManager serves this with the same request as getReportSettings(metaData, id).
     */
    void getReport(final NetMetaData metaData, final int forms_id);

    /**
     * Result arrives as a sticky NetEvent tagged with metaData.
     */
    void postReport(final NetMetaData metaData, int forms_id, int ticket_id, ArrayList<ReportWrapper.ReportPhotos> urlsphotos,
                    ArrayList<ReportWrapper.ReportAnswers> answers);

    /**
     * Variant for callers that handle the response themselves; no NetEvent is posted for it.
     */
    void postReport(final Callback metaData, int forms_id, int ticket_id, ArrayList<ReportWrapper.ReportPhotos> urlsphotos,
                    ArrayList<ReportWrapper.ReportAnswers> answers);

    /**
     * Get(download) ticket details
     *
     * @param metaData metadata requestor
     * @param ticketId ticket id
     */
    void getTicketDetails(NetMetaData metaData, int ticketId);

    /**
     * Get ticket list
     *
     * @param metaData       metadata requestor
     * @param sort           sort parameter
     * @param offset         offset of list
     * @param limit          list size
     * @param ticket_id      ticket id (?)
     * @param currentLocation currentLocation
     */
    void getTickets(final NetMetaData metaData, RestTicket.Sort sort, int offset, int limit, Integer ticket_id, Location currentLocation);

    /**
     * Result arrives as a sticky NetEvent tagged with metaData, like the other NetMetaData
     * methods.
     */
    void getTicket(final NetMetaData metaData, int ticketID);

    /**
     * The search string is passed through unchanged to the ticket search request.
     */
    void getSearchTicket(final NetMetaData metaData, String search);

    /**
     * Get setting for s3 uploading
     *
     * @param metaData metadata requestor
     * @param session  session current user
     * @param file     file with data for upload
     */
    void getS3UploadAvatarSettings(NetMetaData metaData, Session session, File file);

    /**
     * Accept assignment
     *
     * @param metaData metadata requestor
     * @param ticketId ticked id
     */
    void acceptAssignment(NetMetaData metaData, int ticketId);

    /**
     * Accept arrival
     *
     * @param metaData metadata requestor
     * @param ticketId ticket id
     */
    void acceptArrival(NetMetaData metaData, int ticketId);


    /**
     * Inform server about inspection complete
     *
     * @param metaData metadata requestor
     * @param ticketId ticket id
     */
    void inspectionComplete(NetMetaData metaData, int ticketId);


    /**
     * Inform about job completion
     *
     * @param metaData metadata requestor
     * @param ticketId ticket id
     */
    void completeJob(NetMetaData metaData, int ticketId);

    /**
     * Get VOIP capability token by ticket id
     *
     * @param metaData  metadata requestor
     * @param ticket_id ticket id
     * @param input     input
     */
    void getCapabilityTokenByTicketId(NetMetaData metaData, int ticket_id, String input);

    /**
     * Create ticket
     *
     * @param metaData      metadata requestor
     * @param customerName  customer name
     * @param geoPoint      geo point location ticket
     * @param sourceTag     source tag
     * @param description   description
     * @param address       address
     * @param city          city
     * @param state         state
     * @param zip           zip
     * @param primaryPhone  primary phone
     * @param email         email
     * @param partnerMark   partner mark
     * @param secondaryTags secondary tags
     */
    @Deprecated
    void createTicket(NetMetaData metaData, String customerName, Location geoPoint, SourceTag sourceTag, String description, String address,
                      String city, String state, String zip, String primaryPhone, String email, String partnerMark,
                      HashMap<String, String> secondaryTags);

    /**
     * Update ticket
     *
     * @param metaData metadata requestor
     * @param ticket   ticket
     */
    void updateTicket(NetMetaData metaData, Ticket ticket);

    /**
     * Create note to ticket
     *
     * @param metaData metadata requestor
     * @param ticketId ticket to
     * @param note     note text
     */
    void createNote(NetMetaData metaData, int ticketId, String note);

    /**
     * Create ticket sharing
     *
     * @param metaData metadata requestor
     * @param ticketId ticket id
     * @param emails   email list
     * @param comment  comment
     */
    void createTicketShares(NetMetaData metaData, int ticketId, ArrayList<String> emails, String comment);

    /**
     * Get notes of ticket
     *
     * @param metaData metadata requestor
     * @param ticketId ticket id
     * @param page     page of list
     * @param pageSize page size
     */
    void getNotes(NetMetaData metaData, int ticketId, int page, int pageSize);

    /**
     * Send deep link
     *
     * @param metaData metadata requestor
     * @param url      url
     */
    void sendDeepLink(NetMetaData metaData, String url);

    /**
     * Get SelfService tickets
     *
     * @param metaData metadata requestor
     * @param session  session current user
     */
    void getSelfServiceTickets(NetMetaData metaData, Session session);

    /**
     * Get SelfService ticket details
     *
     * @param metaData metadata requestor
     * @param localUserSession  localUserSession session current user
     * @param localTicketId     ticket id local
     * @param localFcmToken     FCM token
     */
    void getSelfServiceTicketDetails(NetMetaData metaData, Session localUserSession, int localTicketId, String localFcmToken);

    /**
     * Implementations may throw UnsupportedOperationException; SelfServiceNetManager does not
     * override this overload, so it throws there as well.
     */
    @Deprecated
    void getSelfServiceTicketDetails(NetMetaData metaData, Session localUserSession, int localTicketId);

    /**
     * get end point for company id
     *
     * @param metaData  metadata requestor
     * @param company_id company id
     */
    void getEnterpriseEndPoint(NetMetaData metaData, String company_id);

    /**
     * get end point for customer id
     *
     * @param metaData  metadata requestor
     * @param company_id company id
     */
    void getCustomerEndPoint(NetMetaData metaData, String company_id);

    /**
     * Reset password
     *
     * @param metaData metadata requestor
     * @param email    username
     */
    void resetPassword(NetMetaData metaData, String email);

    /**
     * Get ticket sharing
     *
     * @param metaData metadata requestor
     * @param id       ticket Id
     */
    void getTicketShares(NetMetaData metaData, int id);

    /**
     * Delete ticket sharing
     *
     * @param metaData metadata requestor
     * @param id       ticket id
     */
    void deleteTicketShare(NetMetaData metaData, int id);

    /**
     * Notify servers about inspector avalability
     *
     * @param metaData metadata requestor
     * @param geopoint geopoint
     * @param range    range
     */
    void setInspectorAvailable(NetMetaData metaData, Location geopoint, int range);

    /**
     * Notify servers about inspector avalability delete
     *
     * @param metaData metadata requestor
     */
    void deleteInspectorAvailable(NetMetaData metaData);


}
