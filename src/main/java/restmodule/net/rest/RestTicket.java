/*
 * Wraps the Retrofit ticket interface with calls that create, list, search, update and complete
 * tickets, and that manage notes, arrivals, reports, shares and file downloads, while keeping a
 * local database copy in step. Most callback methods send the request through service, and when
 * Retrofit reports a NETWORK error they answer from the Claims and ClaimDetails tables instead,
 * passing a null Response so callers can tell a cached result from a server one. Offline edits are
 * saved locally and queued through SyncTasks for later upload. Listing and detail reads first run
 * the queued ticket sync tasks and then query, whatever the outcome of that sync. The two
 * synchronous postNewTicket overloads that send a TicketWrapper go through serviceBackground, and
 * the other calls use service, which setService can replace.
 */
package restmodule.net.rest;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.LocalSession;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.ReportSettingsStore;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.exception.SyncOfflineDataError;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.DateUtilities;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.Log;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import restmodule.ENoAuthSession;
import restmodule.EUserFromOtherTenant;
import restmodule.models.Assigned;
import restmodule.models.DeepLinkUrlRequest;
import restmodule.models.DeepLinkUrlResponse;
import restmodule.models.Pagination;
import restmodule.models.SelfServiceTicketsResults;
import restmodule.models.Session;
import restmodule.models.setting.LvgSettings;
import restmodule.models.ticket.Author;
import restmodule.models.ticket.Customer;
import restmodule.models.ticket.SourceTag;
import restmodule.models.ticket.Ticket;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.TwilioObject;
import restmodule.models.ticket.notes.Note;
import restmodule.models.ticket.notes.NoteListRequest;
import restmodule.models.ticket.report.ReportModel;
import restmodule.models.ticket.shares.ShareResponse;
import restmodule.net.IRestApi.ITicket;
import restmodule.net.Rest;
import restmodule.net.wrappers.AcceptArrivalWrapper;
import restmodule.net.wrappers.ReportWrapper;
import restmodule.net.wrappers.TicketWrapper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class RestTicket extends Rest {

    /**
     * Used as a log tag, and in several debug lines also as a plain message prefix.
     */
    private static final String TAG = "RestTicket";
    /**
     * Shared by every instance and used here only to round-trip custom fields in the offline
     * branch of createTicket. Passing TRANSIENT, FINAL and STATIC to excludeFieldsWithModifiers
     * replaces Gson's default exclusions, so final fields are skipped as well as transient and
     * static ones.
     */
    private static Gson gson = new GsonBuilder()
            .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
            .excludeFieldsWithModifiers(Modifier.TRANSIENT , Modifier.FINAL, Modifier.STATIC)
            .create();

    /**
     * Picks which server endpoint, and which local query order, the list methods use; any value
     * other than SORT_BY_LOCATION, including null, falls back to date order.
     */
    public enum Sort{
        SORT_BY_DATE,
        SORT_BY_LOCATION
    }

    /**
     * Same pattern as the Gson date format, fixed to Locale.US so the digits and separators do not
     * depend on the device locale; the trailing Z gives a numeric zone offset such as -0500.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ", Locale.US);

    /**
     * Interactive calls go through this proxy, which is built on the normal UI HTTP client; it is
     * the instance that setService swaps out.
     */
    private ITicket service = createThreadService(ITicket.class, true, uiHTTPNormalClient, LOG_LEVEL);
    /**
     * Built on the long-operation client and used only by the synchronous postNewTicket overloads
     * that upload a TicketWrapper; setService leaves it unchanged.
     */
    private ITicket serviceBackground = createThreadService(ITicket.class, true, srvHTTPLongOperationClient, LOG_LEVEL);

    /**
     * Replaces only the UI-facing proxy, so the background postNewTicket calls keep the proxy
     * created at construction.
     */
    public void setService(ITicket service) {
        this.service = service;
    }

    /**
     * Form-field variant of ticket creation that delivers the server Ticket straight to the
     * caller's callback, with no offline fallback.
     */
    @Deprecated
    public void postNew(String source, String type, LatLng location, SourceTag sourceTag,
                        String firstName, String lastName, String address, String city,
                        String state, String zip, String accountUID,
                        String videoCapture, Callback<Ticket> callback)
    {
        // TextUtils.isEmpty catches null and "", and the trim check catches whitespace-only input,
        // so a name of "   " is sent as the placeholder text instead of as blanks.
        firstName = TextUtils.isEmpty(firstName) || (firstName.trim().length() == 0)?"Please enter First Name":firstName;
        lastName = TextUtils.isEmpty(lastName) || (lastName.trim().length() == 0)?"Please enter Last Name":lastName;
        // Longitude is passed before latitude here. The source tag is reduced to the id from
        // getSourceTagOrTenantId, and a null location or tag becomes null arguments.
        service.postNew(source, type,
                location !=null? location.longitude:null,
                location !=null? location.latitude:null,
                sourceTag!=null?sourceTag.getSourceTagOrTenantId():null,
                firstName, lastName, address, city, state, zip, accountUID, videoCapture, callback);
    }

    /**
     * Rx twin of postNew without the placeholder substitution for blank names, so null or blank
     * names reach the server as given.
     */
    @Deprecated
    public Observable<Ticket> newTicket(String source, String type, LatLng location, SourceTag sourceTag,
                        String firstName, String lastName, String address, String city,
                        String state, String zip, String accountUID, String videoCapture)
    {
        return service.rxPostNew(source, type,
                location !=null? location.longitude:null,
                location !=null? location.latitude:null,
                sourceTag!=null?sourceTag.getSourceTagOrTenantId():null,
                firstName, lastName, address, city, state, zip, accountUID, videoCapture);
    }

    /**
     * Blocking variant that takes an android Location, reading getLongitude and getLatitude in
     * that order, and returns the server Ticket on the calling thread.
     */
    @Deprecated
    public Ticket postNewTicket(String accountUID, String type, Location location, SourceTag sourceTag,
                        String firstName, String lastName, String address, String city,
                        String state, String zip, String externalId, String videoCapture)
    {
        return service.postNewTicket(
                accountUID, type,
                location !=null? location.getLongitude():null,
                location !=null? location.getLatitude():null,
                sourceTag!=null?sourceTag.getSourceTagOrTenantId():null,
                firstName, lastName, address, city, state, zip, externalId, videoCapture);
    }

    /**
     * Chooses between the two Rx list endpoints. The trailing true is passed unchanged to both.
     */
    @Deprecated
    public Observable<List<Ticket>> getOrderByLocation(
            Sort sort, int page, int perPage, Integer within, LatLng latLng){
        // Latitude comes before longitude for this endpoint, the reverse of the create calls;
        // within and a null latLng pass through as nulls.
        if(sort == Sort.SORT_BY_LOCATION)
            return service.getTicketsOrderByLocation(page, perPage, within,
                    latLng!=null?latLng.latitude:null, latLng!=null?latLng.longitude:null, true);
        else
            return service.getTicketsOrderByDate(page, perPage, true);
    }

    /**
     * Blocking version of getOrderByLocation, with the same branch and argument order, returning
     * the list directly.
     */
    public List<Ticket> getSortedListTickets(
            Sort sort, int page, int perPage, Integer within, LatLng latLng){
        if(sort == Sort.SORT_BY_LOCATION)
            return service.getListTicketsOrderByLocation(page, perPage, within,
                    latLng!=null?latLng.latitude:null, latLng!=null?latLng.longitude:null, true);
        else
            return service.getListTicketsOrderByDate(page, perPage, true);
    }

    /**
     * Uploads queued offline ticket changes before listing, so that the list does not miss rows
     * that were changed offline.
     */
    public void getTickets(final Sort sort, final int page, final int perPage, final Integer within,
                                          final Location location, final Callback<Pagination<Ticket>> callback) {

        // Both outcomes lead to the same listing, so a failed sync never blocks the list; the
        // error object is dropped.
        SyncTasks.runAsycnTicketSyncTasks(new SyncTasks.OnSync() {
            @Override
            public void complete() {
                _getTickets(sort, page, perPage, within, location, callback);
            }

            @Override
            public void failure(SyncOfflineDataError e) {
                _getTickets(sort, page, perPage, within, location, callback);
            }
        });

    }

    /**
     * Lists tickets for a self-service session and stores each one in the Claims table linked to
     * that session. On a network error it falls back to every cached claim.
     */
    public void getSelfServiceTickets(final Session session, final Callback<List<Ticket>> callback)
    {
        // The session's auth key and token are each passed twice, filling the two pairs of
        // parameters the interface declares, next to the fixed "tickets_list" value.
        service.getSelfServiceTickets(session.getSelfServiceAuthKey(), session.getSelfServiceAuthToken(),
                 "tickets_list", session.getSelfServiceAuthKey(), session.getSelfServiceAuthToken(), new Callback<SelfServiceTicketsResults>() {
                    @Override
                    public void success(SelfServiceTicketsResults results, Response response) {

                        // One LocalSession is built from the session and attached to every claim
                        // saved below.
                        LocalSession localSession = Session.toLocalSession(session);

                        for (Ticket ticket : results.getTickets()) {
                            // toLocalModel(0) gives each stored row a local id of 0, unlike the
                            // detail call, which uses the ticket's own id.
                            Claims localClaims = ticket.toLocalModel(0);
                            localClaims.setSession(localSession);
                            localClaims.save();
                        }

                        callback.success(results.getTickets(),response);
                    }

            @Override
                    public void failure(RetrofitError error) {
                        // Only a NETWORK error turns into a cached answer; HTTP, conversion and
                        // unexpected errors go to the caller unchanged.
                        switch (error.getKind()) {
                            case NETWORK:
                                // Every locally stored claim returned by getClaims(false) is
                                // converted back to a Ticket, so the cached list is not limited to
                                // the session that asked.
                                List<Claims> ticketsFromLocal = Claims.getClaims(false);
                                List<Ticket> localTickets = new ArrayList<Ticket>();
                                for(Claims claims : ticketsFromLocal){
                                    Ticket ticket = Claims.toTicket(claims);
                                    localTickets.add(ticket);
                                }
                                callback.success(localTickets,null);
                                break;
                            case HTTP:
                            case CONVERSION:
                            case UNEXPECTED:
                            default:
                                callback.failure(error);
                                break;
                        }

            }
        });
    }

    /**
     * Kept for old callers; it logs the call and delegates with a null details argument.
     */
    @Deprecated
    public void getSelfServiceTicketDetails(final Session session, final int ticketId, Callback<TicketDetailed> callback)
    {
        Log.d(TAG + "DEPRECATED getSelfServiceTicketDetails. claimId = " + ticketId);
        getSelfServiceTicketDetails(session, ticketId, null, callback);
    }

    /**
     * Fetches one ticket for a self-service session and refreshes both local tables on success. If
     * the network is down it answers from ClaimDetails.
     */
    public void getSelfServiceTicketDetails(final Session session, final int ticketId, final String details, final Callback<TicketDetailed> callback)
    {
        service.getSelfServiceTicketDetails(session.getSelfServiceAuthKey(), session.getSelfServiceAuthToken(), ticketId,
                session.getSelfServiceAuthKey(), session.getSelfServiceAuthToken(), details, new Callback<TicketDetailed>() {

                    @Override
                    public void success(TicketDetailed results, Response response) {
                        LocalSession localSession = Session.toLocalSession(session);
                        // The summary row is keyed by the server id, so a repeated fetch writes to
                        // that id's row each time.
                        Claims localClaims = results.toLocalModel(results.getId());
                        localClaims.setSession(localSession);
                        localClaims.save();

                        // The detail table is written as well as Claims, so a later offline call
                        // to ClaimDetails.fromLocal(ticketId) can answer.
                        ClaimDetails.toLocal(results);

                        callback.success(results,response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        switch(error.getKind()){
                            case NETWORK:
                                Log.d(TAG + " INTERNET ERROR get from cache claimId = " + ticketId);
                                // The cached detail for ticketId may be whatever was last stored,
                                // or nothing if the ticket was never fetched, and it is delivered
                                // as a success with a null Response.
                                callback.success(ClaimDetails.fromLocal(ticketId), null);
                                break;
                            default:
                                callback.failure(error);
                                break;
                        }
                    }
        });
    }

    /**
     * Reads a page from the local Claims table, decides whether the server must be asked, and
     * always sends the server request. When the cache alone is enough, the caller is answered at
     * once, and the server result, if it succeeds, answers a second time.
     */
    private void _getTickets(final Sort sort, final int page, final int perPage, final Integer within,
                             final Location location, final Callback<Pagination<Ticket>> callback){

        // Location order also changes the local query, which receives the same flag.
        boolean getOrderByLocation = Sort.SORT_BY_LOCATION == sort;
        Double lat = location != null ? location.getLatitude() : null;
        Double lng = location != null ? location.getLongitude() : null;

        // The local page uses the same page and perPage as the server call, so both sides cover
        // the same slice of rows.
        final List<Claims> listLocalClaimsRaw = Claims.getClaims(getOrderByLocation, page, perPage);
        final List<Ticket> responseFromLocalDBList = new ArrayList<>();
        for (Claims claim : listLocalClaimsRaw) {
            Ticket ticket = Claims.toTicket(claim);
            responseFromLocalDBList.add(ticket);
        }

        // The server is needed for location order, for a short local page, or past page 3. With
        // perPage 20 and page 2, 20 cached rows give false and the cache answers first; 12 cached
        // rows, or page 4, give true.
        final boolean isNeedToFetchDataFromWeb = getOrderByLocation || listLocalClaimsRaw.size() < perPage || page > 3 ;

        // The second Pagination argument is true when the local page came back shorter than
        // perPage; on this path the page is full, so it is false.
        if(!isNeedToFetchDataFromWeb){
            callback.success(new Pagination<>(responseFromLocalDBList, listLocalClaimsRaw.size() < perPage), null);
        }

        // The callback needs the flag and the local list so that, if the request fails, it can
        // still answer from the cache.
        Callback<List<Ticket>> callbacBackend = callbackGetTickets(perPage, callback, isNeedToFetchDataFromWeb, responseFromLocalDBList);

        // Uses the callback overloads of the service so the result arrives through callbacBackend
        // and not as a return value.
        if(getOrderByLocation)
            service.getOrderByLocation(page, perPage, within, lat, lng, true, callbacBackend);
        else
            service.getOrderByDate(page, perPage, true, callbacBackend);

    }

    /**
     * Builds the server response handler for _getTickets. On success it stores the tickets and
     * answers with the server page; on any failure it answers with the cached page, but only when
     * the cache was not already sent.
     */
    private Callback<List<Ticket>> callbackGetTickets(final int perPage, final Callback<Pagination<Ticket>> callback, final boolean isNeedToFetchDataFromWeb, final List<Ticket> responseFromLocalDBList) {
        return new Callback<List<Ticket>>() {

            @Override
            public void success(List<Ticket> listTickets, Response response) {
                // Rows are saved only while a user is logged in; without one the tickets are still
                // returned but keep no local id.
                for (Ticket ticket : listTickets) {
                    // This check runs again for every ticket, so a logout partway through the loop
                    // stops saving for the remaining items.
                    if(Users.getCurrentUserLogin()!=null) {
                        Claims claims = ticket.toLocalModel(0);
                        claims.save();
                        ticket.setLocalId(claims.getId());
                    }
                }
                // Marked true when the server sent fewer than perPage tickets; with perPage 20, 20
                // items give false and 19 give true.
                Pagination<Ticket> ticketPagination = new Pagination<>(listTickets, listTickets.size() < perPage);
                callback.success(ticketPagination, response);
            }

            @Override
            public void failure(RetrofitError error) {
                // When the cache already answered, a failure is dropped silently so the caller is
                // not called twice. When it had not, the cached list is sent as a success whatever
                // the error kind, with false as the second argument.
                if(isNeedToFetchDataFromWeb){
                    Pagination<Ticket> ticketPagination = new Pagination<>(responseFromLocalDBList, false);
                    callback.success(ticketPagination, null);
                }
            }
        };
    }

    /**
     * Rx search goes straight to the server without the offline fallback that the callback version
     * has.
     */
    public Observable<List<Ticket>> getSearchTicket(String searchRequest)
    {
        return service.getTicketSearch(searchRequest, true);
    }

    /**
     * Searches on the server and, if the network fails, runs the same text against local claims.
     */
    public void getSearchTicket(final String searchRequest, final Callback<List<Ticket>> callback)
    {
        service.getTicketSearch(searchRequest, true, new Callback<List<Ticket>>() {
            @Override
            public void success(List<Ticket> tickets, Response response) {
                callback.success(tickets, response);
            }

            @Override
            public void failure(RetrofitError error) {
                switch (error.getKind()) {
                    case NETWORK:
                        // searchClaim returns Ticket objects itself, so no conversion loop is
                        // needed here.
                        List<Ticket> localTickets = Claims.searchClaim(searchRequest);
                        callback.success(localTickets, null);
                        break;
                    case HTTP:
                    case CONVERSION:
                    case UNEXPECTED:
                    default:
                        callback.failure(error);
                        break;
                }
            }
        });
    }

    /**
     * Direct pass-through to the server with no caching; the callers receive the Rx stream as is.
     */
    public Observable<List<Ticket>> getRxTicketsAssignedToMe(){
        return service.getRxTicketsAssignedToMe();
    }

    /**
     * Blocking version that returns on the calling thread and throws whatever the proxy raises.
     */
    public List<Ticket> getTicketsAssignedToMe(){
        return service.getTicketsAssignedToMe();
    }

    /**
     * Rx detail fetch with no local write, unlike the callback overload below.
     */
    public Observable<TicketDetailed> getTicketDetailed(int id){
        return service.getTicketDetailed(id);
    }

    /**
     * Creates a ticket from form fields. If the network fails, it builds an equivalent open ticket
     * locally, saves it and answers with it as if the server had accepted it.
     */
    @Deprecated
    public void createTicket(String externalId, Location location, SourceTag sourceTag, String firstName, String lastName,
                String address, String city, String state, String zip, String customerAccountUID,
                             String videoCaptureOptions, HashMap<String, String> custom_fields, final Callback<Ticket> callback) {

        // Same blank-name placeholders as postNew, applied before the request so the offline copy
        // carries them too.
        firstName = TextUtils.isEmpty(firstName) || (firstName.trim().length() == 0)?"Please enter First Name":firstName;
        lastName = TextUtils.isEmpty(lastName) || (lastName.trim().length() == 0)?"Please enter Last Name":lastName;
        // Generated once before the request so that the offline copy stores the very request id
        // that was sent.
        final String requestId = FileUtils.getRequestUUID();

        // Effectively final copies, needed because the anonymous callback captures them after the
        // parameters were reassigned.
        final String lastNameNew = lastName;
        final String firstNameNew = firstName;
        final Location locationNew = location;
        service.createTicket(requestId, externalId, location!=null?location.getLongitude():null, location!=null? location.getLatitude():null,
            sourceTag!=null?sourceTag.getSourceTagOrTenantId():null, firstNameNew, lastNameNew, address, city, state, zip,
            customerAccountUID, videoCaptureOptions, custom_fields,
            new Callback<Ticket>() {
                @Override
                public void success(Ticket ticket, Response response) {
                    callback.success(ticket, response);
                }

                @Override
                public void failure(RetrofitError error) {
                    switch(error.getKind()){
                        case NETWORK:
                            // The offline ticket starts with isLocal true, which getTicketById and
                            // _getTicketDetailed check to serve it from the cache.
                            Ticket ticket = new Ticket();
                            // The local id is the current time in milliseconds cast to int, which
                            // keeps only the low 32 bits and so can be negative.
                            ticket.setId((int) System.currentTimeMillis());
                            ticket.isLocal = true;
                            ticket.setRequestId(requestId);
                            ticket.setReferenceUid(externalId);
                            ticket.setLocationAsLatLng(locationNew);
                            ticket.setVideoCapture(videoCaptureOptions);
                            ticket.setCustomer(new Customer());
                            ticket.getCustomer().setFirstName(firstNameNew);
                            ticket.getCustomer().setLastName(lastNameNew);
                            ticket.getCustomer().setAddress(address);
                            ticket.getCustomer().setCity(city);
                            ticket.getCustomer().setState(state);
                            ticket.getCustomer().setZip(zip);
                            ticket.getCustomer().setPhone("");
                            ticket.getCustomer().setAccountUid(customerAccountUID);
                            ticket.setTicketStatus(Ticket.TicketStatus.TICKET_STATUS_OPEN);
                            ticket.setCreatedAt(new Date());
                            ticket.setRefreshedAt(new Date());
                            ticket.setSourceTag(sourceTag);
                            ticket.setVideoCapture("both");
                            try {
                                // The map is written out with its declared HashMap type and read
                                // back as Object, so Gson hands back its own generic map form and
                                // a null map comes back as null.
                                Type typeCustom = new TypeToken<HashMap<String, String>>() {}.getType();
                                String customFieldsString = gson.toJson(custom_fields, typeCustom);
                                Type typeCustomFieldsMap = new TypeToken<Object>() {}.getType();
                                ticket.setCustomFields(gson.fromJson(customFieldsString, typeCustomFieldsMap));
                            } catch (Exception e) {
                                Log.e(TAG, "createTicket - custom fields error -" + e);
                            }

                            ticket.setSourceTag(sourceTag);
                            // Saved under the generated id, which the Claims table uses as the
                            // local key of this ticket.
                            ticket.toLocalModel(ticket.getId()).save();
                            callback.success(ticket, null);
                            break;
                        case HTTP:
                        case CONVERSION:
                        case UNEXPECTED:
                        default:
                            callback.failure(error);
                            break;
                    }
                }
            });
    }

    /**
     * Blocking update that sends the converted data transfer copy, not the ticket itself, and
     * returns the server's result.
     */
    public Ticket updateTicket(Ticket ticket)
    {
        TicketWrapper ticketRequest = new TicketWrapper();
        Ticket ticketDTO = Ticket.convertTicketToDataTransferObject(ticket);
        ticketRequest.setTicket(ticketDTO);

        return service.updateTicket(ticket.getId(), ticketRequest);
    }

    /**
     * Sends the update; on success it refreshes both local tables from the server's detail. If the
     * network fails, it applies the edit locally, queues a PUT_TICKET task and answers with the
     * ticket that was passed in.
     */
    public void updateTicket(final Ticket ticket, final Callback<Ticket> callback) {
        Ticket ticketDTO = Ticket.convertTicketToDataTransferObject(ticket);
        TicketWrapper ticketRequest = new TicketWrapper();
        ticketRequest.setTicket(ticketDTO);

        service.updateTicket(ticket.getId(), ticketRequest, new Callback<TicketDetailed>() {
            @Override
            public void success(TicketDetailed ticketDetailed, Response response) {
                // The callback receives the TicketDetailed, which is passed where a Ticket is
                // expected.
                ticketDetailed.toLocalModel(ticketDetailed.getId()).save();
                ClaimDetails.toLocal(ticketDetailed);
                callback.success(ticketDetailed, response);
            }

            @Override
            public void failure(RetrofitError error) {
                switch(error.getKind()){
                    case NETWORK:
                        // The claim is saved before the sync task is queued, so the queued task
                        // refers to a stored row.
                        Claims claims = ticket.toLocalModel(ticket.getId());
                        claims.save();
                        SyncTasks.addTask(SyncTasks.Type.PUT_TICKET, ticket, claims);
                        // The cached detail is read back and each edited field is copied onto it,
                        // so later offline detail reads show the change.
                        TicketDetailed ticketDetailed = ClaimDetails.fromLocal(ticket.getId());
                        ticketDetailed.setReferenceUid(ticket.getReferenceUid());
                        ticketDetailed.setLatLng(ticket.getLatLng());
                        // Only tickets already known to the server get a new display name. For
                        // example, label "Claim" with an empty reference uid and id 42 gives
                        // "Claim #42"; with reference "A-7" it gives "Claim #A-7".
                        if(!ticket.isLocal()){
                            LvgSettings lvgSettings = CommonSingleton.getInstance().getServerSetting();
                            String ticketId = !TextUtils.isEmpty(ticket.getReferenceUid()) ? ticket.getReferenceUid() : String.valueOf(ticket.getId());
                            ticketDetailed.setDisplayName(lvgSettings.getTicketLabel()+" #"+ticketId);
                        }
                        ticketDetailed.setVideoCapture(ticket.getVideoCapture());

                        ticketDetailed.getCustomer().setFirstName(ticket.getCustomer().getFirstName());
                        ticketDetailed.getCustomer().setLastName(ticket.getCustomer().getLastName());
                        ticketDetailed.getCustomer().setAddress(ticket.getCustomer().getAddress());
                        ticketDetailed.getCustomer().setCity(ticket.getCustomer().getCity());
                        ticketDetailed.getCustomer().setState(ticket.getCustomer().getState());
                        ticketDetailed.getCustomer().setZip(ticket.getCustomer().getZip());
                        ticketDetailed.getCustomer().setAccountUid(ticket.getCustomer().getAccountUid());
                        ticketDetailed.setSourceTag(ticket.getSourceTag());
                        ticketDetailed.setCustomFields(ticket.getCustomFields());


                        // The summary row gets the same display name and reference and is saved a
                        // second time, after the task was queued.
                        claims.setClaimDisplayName(ticketDetailed.getDisplayName());
                        claims.setReferenceUID(ticket.getReferenceUid());
                        claims.save();
                        ClaimDetails.toLocal(ticketDetailed);
                        // On the offline path the caller gets the original Ticket, not the merged
                        // TicketDetailed.
                        callback.success(ticket, null);
                        break;
                    case HTTP:
                    case CONVERSION:
                    case UNEXPECTED:
                    default:
                        callback.failure(error);
                        break;
                }
            }
        });
    }

    /**
     * Field-level update. Offline, it patches both the cached summary and the cached detail from
     * the given fields and queues a PUT_TICKET task.
     */
    @Deprecated
    public void updateTicket(final int claimId, String referenceUID, final LatLng location, SourceTag sourceTag, final String firstName,
           final String lastName, String address, String city, String state, String zip,
           String accountUid, Integer refreshedAt, final Callback<Ticket> callback)
    {
        // refreshedAt is sent to the server only; the offline branch sets its own timestamps.
        service.updateTicket(claimId, referenceUID, location !=null? location.longitude:null,
                location !=null? location.latitude:null, sourceTag!=null? sourceTag.getSourceTagOrTenantId():null, firstName, lastName, address, city,
                state, zip, accountUid, refreshedAt,
                new Callback<Ticket>() {

                    @Override
                    public void success(Ticket ticket, Response response) {
                        callback.success(ticket, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        switch(error.getKind()){
                            case NETWORK:
                                // The ticket is loaded from the summary table by claimId and each
                                // argument is written over its fields.
                                Ticket ticket = Claims.fromLocal(claimId);
                                ticket.setReferenceUid(referenceUID);
                                ticket.setLatLng(location);
                                ticket.getCustomer().setFirstName(firstName);
                                ticket.getCustomer().setLastName(lastName);
                                ticket.getCustomer().setAddress(address);
                                ticket.getCustomer().setCity(city);
                                ticket.getCustomer().setState(state);
                                ticket.getCustomer().setZip(zip);
                                ticket.getCustomer().setPhone("");
                                ticket.setSourceTag(sourceTag);
                                // Offline, both createdAt and refreshedAt are set to the time of
                                // the failure.
                                ticket.setCreatedAt(new Date());
                                ticket.setRefreshedAt(new Date());
                                Claims claims = ticket.toLocalModel(ticket.getId());
                                claims.setClaimDisplayName(ticket.getDisplayName());
                                claims.setReferenceUID(ticket.getReferenceUid());
                                claims.save();
                                // The task is queued after the save, with both the edited ticket
                                // and the saved row.
                                SyncTasks.addTask(SyncTasks.Type.PUT_TICKET, ticket, claims);
                                // The detail record is patched separately because it lives in its
                                // own table.
                                TicketDetailed ticketDetailed = ClaimDetails.fromLocal(claimId);
                                ticketDetailed.setReferenceUid(referenceUID);
                                ticketDetailed.setLatLng(location);
                                ticketDetailed.getCustomer().setFirstName(firstName);
                                ticketDetailed.getCustomer().setLastName(lastName);
                                ticketDetailed.getCustomer().setAddress(address);
                                ticketDetailed.getCustomer().setCity(city);
                                ticketDetailed.getCustomer().setState(state);
                                ticketDetailed.getCustomer().setZip(zip);
                                ticketDetailed.setSourceTag(sourceTag);
                                ClaimDetails.toLocal(ticketDetailed);

                                callback.success(ticket, null);
                                break;
                            case HTTP:
                            case CONVERSION:
                            case UNEXPECTED:
                            default:
                                callback.failure(error);
                                break;
                        }
                    }
                });
    }

    /**
     * Posts a note. If the network fails, it builds the note from the logged-in user, queues it
     * for the claim, and puts it first in the cached detail's notes.
     */
    public void createNote(final int ticketId, final String content, final Callback<Note> callback)
    {
        service.createNote(ticketId, content, new Callback<Note>() {
            @Override
            public void success(Note note, Response response) {
                callback.success(note, response);
            }

            @Override
            public void failure(RetrofitError error) {
                switch (error.getKind()) {
                    case NETWORK:
                        // The note's author fields are copied from the current login, which this
                        // branch reads without a null check.
                        Note note = new Note();
                        Author author = new Author();

                        Users user = Users.getCurrentUserLogin();

                        author.setId(user.getUserId());
                        author.setFirstName(user.getFirstName());
                        author.setLastName(user.getLastName());
                        author.setEmail(user.getEmail());
                        note.setAuthor(author);
                        // Temporary id from the clock cast to int, the same scheme as offline
                        // tickets, so it can be negative.
                        note.setId((int)System.currentTimeMillis());
                        note.setClaimId(ticketId);
                        note.setContent(content);

                        note.setCreatedAt(new Date());
                        note.setUpdatedAt(new Date());
                        // This addTask overload takes the claim row and the note, not a SyncTasks
                        // type.
                        SyncTasks.addTask(Claims.getClaimById(ticketId), note);

                        TicketDetailed ticketDetailed = ClaimDetails.fromLocal(ticketId);
                        List<Note> notesList = ticketDetailed.getNotes();
                        // Newest first: the note is put at index 0, or it starts a new mutable
                        // list when the cache had none.
                        if (notesList != null) notesList.add(0, note);
                        else ticketDetailed.setNotes(new ArrayList<>(Collections.singletonList(note)));
                        ClaimDetails.toLocal(ticketDetailed);
                        callback.success(note, null);
                        break;
                    case HTTP:
                    case CONVERSION:
                    case UNEXPECTED:
                    default:
                        callback.failure(error);
                        break;
                }
            }
        });
    }


    /**
     * Blocking create with no offline fallback.
     */
    public Note createNote(int ticketId, String content){
        return service.createNote(ticketId, content);
    }

    /**
     * Blocking bulk upload of a NoteListRequest, returning the notes the server sent back.
     */
    public List<Note> createBulkNote(int ticketId, NoteListRequest noteList){
        return service.createBulkNote(ticketId, noteList);
    }

    /**
     * Answers from the cache for tickets created offline, and otherwise asks the server, stores
     * the result and falls back to the cache on a network error.
     */
    public void getTicketById(final int ticketId, final Callback<Ticket> callback)
    {
        // Looked up by ticketId; a missing row just leads to the server request.
        Claims claims = Claims.getClaimById(ticketId);
        if (claims != null && claims.isLocal()) {
            // Offline-created claims are loaded through their stored ticket id instead of a server
            // call.
            callback.success(Claims.fromLocal(claims.getTicketId()), null);
            return;
        }
        // The service takes the id as a string here, while the Rx overload takes an int.
        service.getTicketById(String.valueOf(ticketId), new Callback<Ticket>() {
            @Override
            public void success(Ticket ticket, Response response) {
                // Stored under the server id so later reads by that id find it.
                ticket.toLocalModel(ticket.getId()).save();
                callback.success(ticket, response);
            }

            @Override
            public void failure(RetrofitError error) {
                switch (error.getKind()) {
                    case NETWORK:
                        callback.success(Claims.fromLocal(ticketId), null);
                        break;
                    case HTTP:
                    case CONVERSION:
                    case UNEXPECTED:
                    default:
                        callback.failure(error);
                        break;
                }
            }
        });
    }

    /**
     * Uploads queued changes before fetching the detail, and continues the same way whether or not
     * the sync fails.
     */
    public void getTicketDetailed(final int ticketId, final Callback<TicketDetailed> callback)
    {
        SyncTasks.runAsycnTicketSyncTasks(new SyncTasks.OnSync() {
            @Override
            public void complete() {
                _getTicketDetailed(ticketId, callback);
            }

            @Override
            public void failure(SyncOfflineDataError errors) {
                _getTicketDetailed(ticketId, callback);
            }
        });
    }

    /**
     * Serves offline-created claims from ClaimDetails, otherwise fetches from the server and
     * stores the result. On a network error, or on a 404 that a local copy can explain, it answers
     * from the cache.
     */
    private void _getTicketDetailed(final int ticketId, final Callback<TicketDetailed> callback)
    {
        // Same local-first check as getTicketById, so a claim created offline never reaches the
        // server with its temporary id.
        Claims claims = Claims.getClaimById(ticketId);
        if (claims != null && claims.isLocal()) {
            callback.success(ClaimDetails.fromLocal(ticketId), null);
            return;
        }

        service.getTicketDetailed(ticketId, new Callback<TicketDetailed>() {
            @Override
            public void success(TicketDetailed ticketDetailed, Response response) {
                ClaimDetails.toLocal(ticketDetailed);
                callback.success(ticketDetailed, response);
            }

            @Override
            public void failure(RetrofitError error) {
                switch(error.getKind()){
                    case NETWORK:
                        callback.success(ClaimDetails.fromLocal(ticketId), null);
                        break;
                    case HTTP:
                        // Only a 404 is looked at, and only its branches that find a local copy
                        // break out of the switch. Every other HTTP status, and a 404 with no
                        // local copy, falls through to the failure below.
                        if (error.getResponse().getStatus() == 404) {
                            Log.e(TAG, error.getResponse().getStatus() + " " + error.getResponse().getReason());
                            TicketDetailed yetUncyncedTicket = ClaimDetails.fromLocal(ticketId);
                            // A cached detail under the requested id counts as a ticket created
                            // offline that the server does not know yet.
                            boolean isCreatedOffline = yetUncyncedTicket != null;
                            if (isCreatedOffline) {
                                Log.i(TAG, "but we have yetUncyncedTicket!");
                                callback.success(yetUncyncedTicket, null);
                                break;
                            }
                            else {
                                // getNewRemoteIdFromRecentlyUpdatedClaim returns -1 when there is
                                // no mapping; otherwise the cache is read under the returned id.
                                int remoteId = CommonSingleton.getInstance().getNewRemoteIdFromRecentlyUpdatedClaim(ticketId);
                                boolean isNeedToUpdateClaims = remoteId  != -1;
                                TicketDetailed alreadyUpdatedLocalClaim = isNeedToUpdateClaims ? ClaimDetails.fromLocal(remoteId) : null;
                                if (alreadyUpdatedLocalClaim != null) {
                                    callback.success(alreadyUpdatedLocalClaim, null);
                                    Log.i(TAG, "but we have alreadyUpdatedLocalClaim!");
                                    break;
                                }
                                else {
                                    Log.e(TAG, "yetUncyncedTicket was not found");
                                }
                            }
                        }
                    // Reached both directly and by fall-through from the HTTP case.
                    case CONVERSION:
                    case UNEXPECTED:
                    default:
                        callback.failure(error);
                        break;
                }
            }
        });
    }

    /* Including RxJava requests */
    public Observable<Note> postNote(int ticketId, String content)
    {
        // Rx note calls pass straight to the service, with no local cache or queue.
        return service.rxPostNote(ticketId, content);
    }

    /**
     * The service takes noteId before content, the reverse of this method's parameter order.
     */
    public Observable<Note> putNote(int ticketId, String content, int noteId)
    {
        return service.rxPutNote(ticketId, noteId, content);
    }

    public Observable<Note> postNoteBulk(int ticketId, JsonObject jsonObject)
    {
        return service.rxPostNoteBulk(ticketId, jsonObject);
    }

    /**
     * Rx fetch by int id with no local write.
     */
    public Observable<Ticket> getTicketById(int id){

        return service.getTicketById(id);
    }

    /**
     * Uses the long-operation client and sends only the fields that setTicketWithSpecificFields
     * copies into the wrapper.
     */
    public Ticket postNewTicket(String type, Ticket ticket)
    {
        TicketWrapper ticketWrapper = new TicketWrapper();
        ticketWrapper.setTicketWithSpecificFields(ticket);

        return this.serviceBackground.postNewTicket(type, ticketWrapper);
    }

    /**
     * Checks the session and then the user before any request is built, so neither exception
     * leaves anything partly done.
     */
    public Ticket postNewTicket(Users user, String type, Ticket ticket) throws ENoAuthSession, EUserFromOtherTenant {
        // ENoAuthSession is thrown when Session.sessionValidation reports false.
        if (!Session.sessionValidation()) throw new ENoAuthSession();
        // EUserFromOtherTenant is thrown when the user does not match the stored session.
        if (!Session.userValidation(user, SessionPrefs.getSession())) throw new EUserFromOtherTenant();

        TicketWrapper ticketWrapper = new TicketWrapper();
        ticketWrapper.setTicketWithSpecificFields(ticket);
        return this.serviceBackground.postNewTicket(type, ticketWrapper);
    }

    /**
     * Callback version on the UI client; errors go to the caller as they are, with no offline
     * copy.
     */
    public void postNewTicket(String type, Ticket ticket, Callback<Ticket> callback) {
        TicketWrapper ticketWrapper = new TicketWrapper();
        ticketWrapper.setTicketWithSpecificFields(ticket);

        service.postNewTicket(type, ticketWrapper, callback);
    }

    /**
     * Blocking update that sends the ticket as is, not the converted copy that updateTicket sends.
     */
    public Ticket putTicket(Ticket ticket){
        // A missing customer is replaced with an empty one before wrapping, and this changes the
        // caller's ticket object.
        if (ticket.getCustomer() == null) ticket.setCustomer(new Customer());
        TicketWrapper ticketWrapper = new TicketWrapper();
        ticketWrapper.setTicket(ticket);

        return service.updateTicket(ticket.getId(), ticketWrapper);
    }

    /**
     * Passes the constant 1 alongside the ticket id and hands the caller's callback to the
     * service.
     */
    public void acceptAssignment(int ticketId, Callback<Assigned> callback)
    {
        service.acceptAssignment(ticketId, 1, callback);
    }

    /**
     * Stamps the current time as an ISO string and sends it; nothing is cached or queued, and the
     * result is ignored.
     */
    public void completeJobSync(final int ticketId)
    {
        Date date = new Date(System.currentTimeMillis());
        String datetime = DateUtilities.getDateTimeAsISOString(date);
        service.completeJob(ticketId, datetime);
    }

    /**
     * Completes a job. If the network fails, it records the completion locally in both tables,
     * queues a JOB_COMPLETE task, and answers with the updated ticket.
     */
    public void completeJob(int ticketId, final Callback<Ticket> callback)
    {
        Date date = new Date(System.currentTimeMillis());
        String datetime = DateUtilities.getDateTimeAsISOString(date);
        service.completeJob(ticketId, datetime, new Callback<Ticket>() {
            @Override
            public void success(Ticket ticket, Response response) {
                callback.success(ticket, response);
            }

            @Override
            public void failure(RetrofitError error) {
                switch (error.getKind()) {
                    case NETWORK:
                        // The offline completion time is the time of the failure, which can be
                        // later than the timestamp that was sent.
                        Date completedDate = new Date();
                        Ticket ticket = Claims.fromLocal(ticketId);

                        ticket.setJobCompletedAt(completedDate);
                        Claims claims = ticket.toLocalModel(ticketId);
                        claims.save();
                        // JOB_COMPLETE is queued with the ticket and its saved row, after the row
                        // is stored.
                        SyncTasks.addTask(SyncTasks.Type.JOB_COMPLETE, ticket, claims);
                        TicketDetailed ticketDetailed = ClaimDetails.fromLocal(ticketId);
                        ticketDetailed.setJobCompletedAt(completedDate);
                        ClaimDetails.toLocal(ticketDetailed);
                        callback.success(ticket, null);
                        break;
                    case HTTP:
                    case CONVERSION:
                    case UNEXPECTED:
                    default:
                        callback.failure(error);
                        break;
                }
            }
        });
    }

    /**
     * Confirms arrival with the given wrapper or a default one built for claimId. The callback may
     * be null, and each use of it is guarded.
     */
    public void acceptArrival(AcceptArrivalWrapper acceptArrivalWrapper, final int claimId, final Callback<Ticket> callback)
    {
        // The default wrapper is built from claimId so a caller with no arrival data can still
        // confirm.
        if (acceptArrivalWrapper  == null) acceptArrivalWrapper = AcceptArrivalWrapper.getDefault(claimId);
        final AcceptArrivalWrapper wrapper = acceptArrivalWrapper;
        service.acceptArrival(claimId, acceptArrivalWrapper, new Callback<Ticket>() {
            @Override
            public void success(Ticket ticket, Response response) {
                // The pending CONFIRM_ARRIVAL task with the same wrapper hash is removed, so an
                // arrival that was queued offline and then sent again is not queued twice.
                SyncTasks.removeSyncTask(wrapper.getHash(), SyncTasks.Type.CONFIRM_ARRIVAL);
                if (callback != null) callback.success(ticket, response);
            }

            @Override
            public void failure(RetrofitError error) {
                switch (error.getKind()) {
                    case NETWORK:
                        // Offline, the arrival date from the wrapper goes into the summary row and
                        // the wrapper itself is queued.
                        Ticket ticket = Claims.fromLocal(claimId);
                        ticket.setArrivalConfirmedAt(wrapper.getArrivalDate());
                        ticket.toLocalModel(claimId).save();
                        SyncTasks.addTask(SyncTasks.Type.CONFIRM_ARRIVAL, wrapper);
                        TicketDetailed ticketDetailed = ClaimDetails.fromLocal(claimId);
                        // Unlike the other offline branches, the cached detail is patched only if
                        // it exists.
                        if (ticketDetailed != null) {
                            ticketDetailed.setArrivalConfirmedAt(wrapper.getArrivalDate());
                            ClaimDetails.toLocal(ticketDetailed);
                        }
                        if (callback != null) callback.success(ticket, null);
                        break;
                    case HTTP:
                    case CONVERSION:
                    case UNEXPECTED:
                    default:
                        if (callback != null) callback.failure(error);
                        break;
                }
            }
        });
    }

    /**
     * Sends the inspection completion time. If the network fails, it stores the time in both
     * tables and queues a PUT_TICKET task.
     */
    public void inspectionComplete(int ticketId, final Callback<Ticket> callback)
    {
        Date date = new Date(System.currentTimeMillis());
        String jobCompletedAt = DateUtilities.getDateTimeAsISOString(date);

        service.putInspectionComplete(ticketId, jobCompletedAt, new Callback<Ticket>() {
            @Override
            public void success(Ticket ticket, Response response) {
                 callback.success(ticket, response);
            }

            @Override
            public void failure(RetrofitError error) {
                switch (error.getKind()) {
                    case NETWORK:
                        Date date = new Date();
                        Ticket ticket = Claims.fromLocal(ticketId);

                        ticket.setInspectionCompletedAt(date);
                        Claims claims = ticket.toLocalModel(ticketId);
                        claims.save();
                        // Queued as PUT_TICKET, so the sync uploads the whole ticket and its new
                        // inspection time.
                        SyncTasks.addTask(SyncTasks.Type.PUT_TICKET, ticket, claims);
                        TicketDetailed ticketDetailed = ClaimDetails.fromLocal(ticketId);
                        ticketDetailed.setInspectionCompletedAt(date);
                        ClaimDetails.toLocal(ticketDetailed);
                        callback.success(ticket, null);
                        break;
                    case HTTP:
                    case CONVERSION:
                    case UNEXPECTED:
                    default:
                        callback.failure(error);
                        break;
                }
            }
        });
    }

    /**
     * Fetches a page of notes, through the self-service endpoint or the normal one. Both paths
     * share the same success and failure handlers for caching and fallback.
     */
    public void getNotes(final int claimId, final int page, final int perPage, final Callback<Pagination> callback)
    {
        // application type 5 reads notes through the self-service endpoint
        if (5 == ApplicationType.getApplicationType()) {

            // The session stored with the claim supplies the self-service credentials, so the
            // claim must already be cached locally with a session.
            Session session = Claims.getClaimById(claimId).getSession().toSession();

            service.getSelfServiceNotes(claimId, page, perPage, session.getSelfServiceAuthKey(), session.getSelfServiceAuthToken(), new Callback<List<Note>>() {
                @Override
                public void success(List<Note> listNotes, Response response) {
                    successNotesResponse(claimId, page, listNotes, perPage, response, callback);
                }

                @Override
                public void failure(RetrofitError error) {
                    failureNotesResponse(claimId, callback, error);
                }
            });

            return;
        }

        // The normal endpoint needs no extra credentials beyond the client's own.
        service.getNotes(claimId, page, perPage, new Callback<List<Note>>() {
            @Override
            public void success(List<Note> listNotes, Response response) {
                successNotesResponse(claimId, page, listNotes, perPage, response, callback);
            }

            @Override
            public void failure(RetrofitError error) {
                failureNotesResponse(claimId, callback, error);
            }
        });

    }

    /**
     * Merges a fetched page into the cached notes of the claim's detail and answers with just this
     * page.
     */
    private void successNotesResponse(int claimId, int page, List<Note> listNotes, int perPage, Response response, Callback<Pagination> callback) {
        TicketDetailed tDetailed = ClaimDetails.fromLocal(claimId);
        List<Note> cachedNotesList = tDetailed.getNotes();
        // A null body is treated as an empty page, so the size test below sees 0.
        List<Note> responseNotesList = listNotes == null ? new ArrayList<Note >() : listNotes;

        // Notes are cached only when the detail already has a list; otherwise the page is returned
        // without being stored.
        if (cachedNotesList != null) {
            // Page 1 clears the cache so a fresh first page replaces the old list, and later pages
            // are appended after it.
            if (page == 1) {
                cachedNotesList.clear();
            }
            cachedNotesList.addAll(responseNotesList);
        }

        ClaimDetails.toLocal(tDetailed);
        // The second argument is true when this page is shorter than perPage; with perPage 10, 10
        // notes give false and 9 give true.
        callback.success(new Pagination<>(responseNotesList, responseNotesList.size() >= perPage ? false : true), response);
    }

    /**
     * NETWORK answers with every cached note as a single last page; other error kinds go to the
     * caller.
     */
    private void failureNotesResponse(int claimId, Callback<Pagination> callback, RetrofitError error) {
        switch (error.getKind()){
            case NETWORK:
                TicketDetailed tDetailed = ClaimDetails.fromLocal(claimId);
                List<Note> localNotes = tDetailed.getNotes();
                callback.success(new Pagination<>(localNotes, true), null);
                break;
            case HTTP:
            case CONVERSION:
            case UNEXPECTED:
            default:
                callback.failure(error);
                break;
        }
    }

    /**
     * Fetches report settings and stores them, along with the tenant logo. On any failure it
     * returns the stored settings as long as server settings were loaded before.
     */
    public void getReportSettings(final Callback<ReportModel.Settings> callback) {
        service.getReportSettings(new Callback<ReportModel.Settings>() {
            @Override
            public void success(ReportModel.Settings settings, Response response) {
                // The store is updated before the logo is cached, which reads from it.
                ReportSettingsStore.set(settings);
                ReportSettingsStore.cacheTenantLogo();
                callback.success(settings, response);
            }

            @Override
            public void failure(RetrofitError error) {
                // Without server settings the error is passed through; with them the stored value
                // is returned, even if it is null.
                if (CommonSingleton.getInstance().getServerSetting() == null) {
                    callback.failure(error);
                    return;
                }

                ReportModel.Settings settings = ReportSettingsStore.get();
                callback.success(settings, null);
            }
        });
    }

    /**
     * Same as getReportSettings for one ticket, except that an empty store also counts as failure.
     */
    public void getReportSettingsByTicketId(final Callback<ReportModel.Settings> callback, int ticketId) {
        service.getReportSettingsByTicketId(ticketId, new Callback<ReportModel.Settings>() {
            @Override
            public void success(ReportModel.Settings settings, Response response) {
                ReportSettingsStore.set(settings);
                ReportSettingsStore.cacheTenantLogo();
                callback.success(settings, response);
            }

            @Override
            public void failure(RetrofitError error) {
                if (CommonSingleton.getInstance().getServerSetting() == null) {
                    callback.failure(error);
                    return;
                }

                ReportModel.Settings settings = ReportSettingsStore.get();
                // Here a null stored value becomes a failure instead of a null success.
                if (settings != null) {
                    callback.success(settings, null);
                }
                else {
                    callback.failure(error);
                }
            }
        });
    }

    /**
     * Plain pass-through with no caching or offline handling.
     */
    public void getReport(final Callback<ReportModel.ReportResult> callback, int reportId) {
       service.getReport(reportId, new Callback<ReportModel.ReportResult>() {
           @Override
           public void success(ReportModel.ReportResult reportResult, Response response) {
                callback.success(reportResult, response);
           }

           @Override
           public void failure(RetrofitError error) {
                callback.failure(error);
           }
       });
    }


    /**
     * Derives the content id and token from a download url given without a scheme, then writes the
     * response body to internalFilePath.
     */
    public void downloadFile(final Callback<File> callback, final String url, final String internalFilePath){
        String apiServer = CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server;

        // Adding the scheme lets the configured server prefix, followed by "/", be removed by a
        // plain replace.
        String httpsTicketUrl = "https://" + url;

        // The split leaves everything after "api/content_entities/" in first[1]; if the marker is
        // missing, indexing first[1] throws.
        String[] first = httpsTicketUrl.replace(apiServer + "/", "").split("api/content_entities/");

        // The token is whatever follows "t="; for a remainder "abc/download?t=xyz" it is "xyz".
        String[] numberDwnlUrl = first[1].split("t=");
        String token = numberDwnlUrl[1];
        // The uuid is the text before "/download"; for the same remainder it is "abc".
        String[] second = first[1].split("/download");
        String uuid = second[0];

        service.downloadFile(uuid, token, new Callback<Response>() {
            @Override
            public void success(Response response, Response response1) {
                try {
                    File file = new File(internalFilePath);
                    FileOutputStream output = new FileOutputStream(file);
                    // The body is expected to be a TypedByteArray, and the whole file is written
                    // in one call. When an IOException occurs it is logged and reported through
                    // the callback's failure.
                    byte[] bytes = ((TypedByteArray) response.getBody()).getBytes();
                    output.write(bytes);
                    callback.success(file, response);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("CustomLog", "crash " + e.getMessage());
                    // The write error is wrapped as an unexpected RetrofitError for the response
                    // url, so callers handle a single error type.
                    callback.failure(RetrofitError.unexpectedError(response.getUrl(), e));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });

    }


    /**
     * Builds the wrapper from the ticket, template, photos and answers, and forwards both outcomes
     * unchanged.
     */
    public void postReport(final Callback<ReportModel.ReportResult> callback, int ticketId, int templateId, ArrayList<ReportWrapper.ReportPhotos> photoss, ArrayList<ReportWrapper.ReportAnswers> answers){
        ReportWrapper reportWrapper = new ReportWrapper(ticketId, templateId, photoss, answers);
        service.postReport(reportWrapper, new Callback<ReportModel.ReportResult>() {
            @Override
            public void success(ReportModel.ReportResult reportResult, Response response) {
                callback.success(reportResult, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });

    }


    /**
     * Same request with a prebuilt wrapper; a null callback just drops the result.
     */
    public void postReport(final Callback<ReportModel.ReportResult> reportResultCallback, ReportWrapper reportWrapper) {
        service.postReport(reportWrapper, new Callback<ReportModel.ReportResult>() {

            @Override
            public void success(ReportModel.ReportResult reportResult, Response response) {
                if (reportResultCallback != null) {
                    reportResultCallback.success(reportResult, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (reportResultCallback != null) {
                    reportResultCallback.failure(error);
                }
            }
        });
    }

    /**
     * Share calls pass straight to the service with the caller's callback.
     */
    public void createTicketShares(int ticketId, ArrayList<String> emailList, String message, Callback<List<ShareResponse>> callback){
        service.createTicketShares(ticketId, emailList, message, callback);
    }

    public void getTicketShares(int ticketId, Callback<List<ShareResponse>> callback){
        service.getTicketShares(ticketId, callback);
    }

    public void deleteTiketShare(int ticketId, Callback<ShareResponse> callback){
        service.deleteShare(ticketId, callback);
    }

    public void getCapabilityToken(int ticketId, String name, Callback<TwilioObject> callback){
        service.getCapabilityToken(ticketId, name, callback);
    }

    /**
     * Requests a deep link for the ticket, with the type fixed to "customer_portal".
     */
    public void getCustomerPortalUrl(int ticketId, Callback<DeepLinkUrlResponse> callback) {
        DeepLinkUrlRequest      request  = new DeepLinkUrlRequest.Builder().setType("customer_portal").build();
        service.postDeepLinkUrl(ticketId, request, callback);
    }

}
