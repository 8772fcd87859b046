/*
 * Implements Net by passing each request to a RestManager service together with a callback that
 * turns the asynchronous result into a sticky NetEvent on the default EventBus. Each NetEvent
 * carries the caller's NetMetaData, so subscribers can match a response to their request. Failures
 * go to Rest.processUIError with the same metadata instead of being posted. getUserProfile also
 * stores the received profile on the current user login and reuses that stored profile when the
 * network is unavailable. The four deep-link and self-service methods throw
 * UnsupportedOperationException here; subclasses override them to provide real requests.
 */
package com.zalrotia.sdk2.net;

import android.content.Context;
import android.location.Location;

import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.SourceTag;
import restmodule.models.ticket.Ticket;
import restmodule.net.Rest;
import restmodule.net.RestManager;
import restmodule.net.rest.RestTicket;
import restmodule.net.wrappers.ReportWrapper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Class-wrapper for RestManager for avoiding duplicating code in descendants
 */
public class MainNetManager implements Net {
    /**
     * Message carried by the exception from unsuppoted(), which the self-service methods below
     * call unless a subclass overrides them.
     */
    private static final String UNSUPPORTED_OPERATION_MESSAGE =
            "This method isn't supported in current build type. You have to create method realization or switch up to correct build type.";

    @Override
    public void getUserProfile(final Context context, final NetMetaData metaData, final Session session) {
        // session and session.getId() must be non-null, or a NullPointerException is thrown before
        // any request is sent.
        RestManager.getUser().getUserProfile(session.getId().toString(), new Callback<UserProfile>() {
            @Override
            public void success(UserProfile userProfile, Response response) {
                // The profile is stored before the event is posted, so the offline fallback below
                // can reuse it on a later call.
                Users.getCurrentUserLogin().setUserProfile(userProfile);
                // postSticky keeps the last NetEvent, so a subscriber that registers after the
                // response arrives still receives it.
                EventBus.getDefault().postSticky(new NetEvent(metaData, userProfile));
            }

            @Override
            public void failure(RetrofitError error) {
                // Only NETWORK errors, where no response could be obtained, try the stored
                // profile; HTTP and conversion errors are reported at once.
                if (error.getKind() != RetrofitError.Kind.NETWORK) {
                    Rest.processUIError(error, metaData);
                } else {
                    // Offline: fall back to the locally stored profile
                    try {
                        UserProfile user = Users.getCurrentUserLogin().getUserProfile();
                        // With no stored profile there is nothing to fall back on, so the original
                        // network error is reported.
                        if (user != null)
                            EventBus.getDefault().postSticky(new NetEvent(metaData, user));
                        else
                            Rest.processUIError(error, metaData);
                    } catch (Exception e) {
                        // Any exception thrown while reading the stored profile is reported as the
                        // original network error rather than propagated.
                        Rest.processUIError(error, metaData);
                    }
                }
            }

        });
    }

    @Override
    public void getApiVersions(NetMetaData metaData) {
        // Most methods below follow this pattern: pick a REST service, forward the arguments
        // unchanged, and let MetaCallback post the result or report the failure.
        RestManager.getPublic().getApiVersions(new MetaCallback<>(metaData));
    }

    @Override
    public void login(NetMetaData metaData, String email, String password) {
        RestManager.getPublic().login(email, password, new MetaCallback<>(metaData));
    }

    @Override
    public void getSettings(final NetMetaData metaData, String companyId, Integer version) {
        RestManager.getPublic().getSettings(companyId, version, new MetaCallback(metaData));
    }

    @Override
    public void getReportSettings(final NetMetaData metaData) {
        RestManager.getTicket().getReportSettings(new MetaCallback<>(metaData));
    }

    @Override
    public void getReportSettings(final NetMetaData metaData, final int ticketId) {

        // This REST call takes the callback before the ticket id, unlike most calls here, which
        // take it last.
        RestManager.getTicket().getReportSettingsByTicketId(new MetaCallback<>(metaData), ticketId);
    }

    @Override
    public void getReport(final NetMetaData metaData, final int ticketId) {
        // Sends the same by-ticket report-settings request as the two-argument getReportSettings,
        // so its response arrives in the same form.
        RestManager.getTicket().getReportSettingsByTicketId(new MetaCallback<>(metaData), ticketId);
    }

    @Override
    public void postReport(final NetMetaData metaData, int formId, int ticketId, ArrayList<ReportWrapper.ReportPhotos> urlsPhoto,
                           ArrayList<ReportWrapper.ReportAnswers> answers) {

        RestManager.getTicket().postReport(new MetaCallback(metaData), formId, ticketId, urlsPhoto, answers);
    }

    @Override
    public void postReport(final Callback metaData, int formId, int ticketId, ArrayList<ReportWrapper.ReportPhotos> urlsPhoto,
                           ArrayList<ReportWrapper.ReportAnswers> answers) {
        // The caller supplies its own Callback here, so no NetEvent is posted and
        // Rest.processUIError is not called unless that callback does it.
        RestManager.getTicket().postReport(metaData, formId, ticketId, urlsPhoto, answers);
    }

    @Override
    public void getTicketDetails(final NetMetaData metaData, final int ticketId) {
        RestManager.getTicket().getTicketDetailed(ticketId, new MetaCallback(metaData));
    }

    @Override
    public void getTickets(final NetMetaData metaData, RestTicket.Sort sort, int page, int pageSize, Integer ticketId,
                           Location currentLocation) {
        RestManager.getTicket().getTickets(sort, page, pageSize, ticketId, currentLocation, new MetaCallback<>(metaData));
    }

    @Override
    public void getTicket(final NetMetaData metaData, final int ticketId) {
        RestManager.getTicket().getTicketById(ticketId, new MetaCallback(metaData));
    }


    @Override
    public void getSearchTicket(final NetMetaData metaData, String query) {
        RestManager.getTicket().getSearchTicket(query, new MetaCallback(metaData));
    }

    @Override
    public void getS3UploadAvatarSettings(final NetMetaData metaData,
                                          Session session, File file) {
        // The hash comes from FileUtils.getMD5 given the file's path, and it runs on the calling
        // thread before the request; file.length() returns 0 for a missing file.
        String md5Hash = FileUtils.getMD5(file.toString());
        RestManager.getUser().getS3UploadAvatarSettings(session.getId().toString(), session.getFirstName(), file.getName(),
                file.length(), md5Hash, new MetaCallback<>(metaData));
    }

    @Override
    public void acceptAssignment(final NetMetaData metaData, int ticketId) {
        RestManager.getTicket().acceptAssignment(ticketId, new MetaCallback<>(metaData));
    }

    @Override
    public void acceptArrival(final NetMetaData metaData, int ticketId) {
        // The first argument of acceptArrival is always passed as null from here.
        RestManager.getTicket().acceptArrival(null, ticketId, new MetaCallback<>(metaData));
    }

    @Override
    public void inspectionComplete(final NetMetaData metaData, int ticketId) {
        RestManager.getTicket().inspectionComplete(ticketId, new MetaCallback<>(metaData));
    }

    @Override
    public void completeJob(final NetMetaData metaData, int ticketId) {
        RestManager.getTicket().completeJob(ticketId, new MetaCallback<>(metaData));
    }

    @Override
    public void getCapabilityTokenByTicketId(final NetMetaData metaData, int ticketId, String input) {
        RestManager.getTicket().getCapabilityToken(ticketId, input, new MetaCallback<>(metaData));
    }

    @Override
    @Deprecated
    public void createTicket(final NetMetaData metaData, String customerName, Location geoPoint, SourceTag sourceTag,
                             String description, String address, String city, String state, String zip, String primaryPhone, String email,
                             String partnerMark, HashMap<String, String> phones) {
        // The phones map is forwarded as the last data argument, after partnerMark.
        RestManager.getTicket().createTicket(customerName, geoPoint, sourceTag, description, address, city, state, zip, primaryPhone,
                email, partnerMark, phones, new MetaCallback<>(metaData));
    }

    @Override
    public void updateTicket(final NetMetaData metaData, Ticket ticket) {
        RestManager.getTicket().updateTicket(ticket, new MetaCallback(metaData));
    }

    @Override
    public void createNote(final NetMetaData metaData, int ticketId, String note) {
        RestManager.getTicket().createNote(ticketId, note, new MetaCallback(metaData));
    }

    @Override
    public void createTicketShares(final NetMetaData metaData,
                                   int ticketId, ArrayList<String> emails, String message) {
        RestManager.getTicket().createTicketShares(ticketId, emails, message, new MetaCallback<>(metaData));
    }

    @Override
    public void getNotes(final NetMetaData metaData, int ticketId, int page, int pageSize) {
        RestManager.getTicket().getNotes(ticketId, page, pageSize, new MetaCallback<>(metaData));
    }

    @Override
    public void sendDeepLink(NetMetaData metaData, String url) {
        // Throws; SelfServiceNetManager overrides this with a real request.
        unsuppoted();
    }

    @Override
    public void getSelfServiceTickets(NetMetaData metaData, Session session) {
        // Throws; SelfServiceNetManager overrides this with a real request.
        unsuppoted();
    }

    @Override
    public void getSelfServiceTicketDetails(NetMetaData metaData, Session session, int claimId) {
        // Throws in both classes here, because SelfServiceNetManager overrides only the
        // four-argument overload.
        unsuppoted();
    }

    @Override
    public void getSelfServiceTicketDetails(NetMetaData metaData, Session session, int claimId, String fcmToken) {
        unsuppoted();
    }

    @Override
    public void getEnterpriseEndPoint(NetMetaData metaData, String companyId) {
        // Endpoint lookups use the auth service instead of the public service that login and
        // settings use.
        RestManager.getRestAuthService().getEnterpriseEndPoint(companyId, new MetaCallback<>(metaData));

    }

    @Override
    public void getCustomerEndPoint(NetMetaData metaData, String companyId) {

        RestManager.getRestAuthService().getCustomerEndPoint(companyId, new MetaCallback<>(metaData));

    }

    @Override
    public void resetPassword(NetMetaData metaData, String email) {
        RestManager.getPublic().resetPassword(email, new MetaCallback<>(metaData));
    }

    @Override
    public void getTicketShares(NetMetaData metaData, int ticketId) {
        RestManager.getTicket().getTicketShares(ticketId, new MetaCallback<>(metaData));
    }

    @Override
    public void deleteTicketShare(NetMetaData metaData, int shareId) {
        RestManager.getTicket().deleteTiketShare(shareId, new MetaCallback<>(metaData));
    }

    @Override
    public void setInspectorAvailable(NetMetaData metaData, Location location, int radius) {
        RestManager.getUser().setInspectorAvailable(location, radius, new MetaCallback<>(metaData));
    }

    @Override
    public void deleteInspectorAvailable(NetMetaData metaData) {
        RestManager.getUser().deleteInspectorAvailable(new MetaCallback<>(metaData));
    }

    /**
     * Always throws UnsupportedOperationException, so it never returns.
     */
    protected static void unsuppoted() {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
    }

    /**
     * Adapts Retrofit's Callback to the event bus; it is protected and static so subclasses can
     * create or extend it, as SelfServiceNetManager does for settings.
     */
    protected static class MetaCallback<T> implements Callback<T> {

        /**
         * Returned unchanged inside every event and error report, so subscribers can tell which
         * request a result belongs to.
         */
        private final NetMetaData netMetaData;

        MetaCallback(NetMetaData netMetaData) {
            this.netMetaData = netMetaData;
        }

        @Override
        public void success(T t, Response response) {
            // Every successful response, whatever the endpoint, resets the wrong-app-version name
            // to null, so a value set elsewhere lasts only until the next success.
            CommonSingleton.getInstance().setWrongAppVersionName(null);
            // The payload is typed as Object, so subscribers cast it according to the metadata
            // they check.
            EventBus.getDefault().postSticky(new NetEvent(netMetaData, t));
        }

        @Override
        public void failure(RetrofitError error) {
            // No NetEvent is posted on failure; only Rest.processUIError receives the error and
            // the metadata.
            Rest.processUIError(error, netMetaData);
        }
    }

}
