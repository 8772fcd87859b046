/*
 * Declares the HTTP client contract for the backend as nested Retrofit interfaces, one per area:
 * public settings and login, videos, photos, demonstrations, sessions, VoIP, user profiles,
 * tickets, endpoint discovery and WebRTC. Each method stands for one request. Its annotation gives
 * the verb and path, and each parameter becomes a path segment, query pair, form field, multipart
 * part, header or serialized body. Methods come in three styles: a trailing Callback runs the call
 * asynchronously, a declared return type blocks the calling thread and throws RetrofitError on
 * failure, and an Observable return hands the result to a reactive chain. The file declares no
 * state and needs no call order.
 */
package restmodule.net;

import com.google.gson.JsonObject;
import com.zalrotia.sdk.db.model.Users;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import restmodule.models.Assigned;
import restmodule.models.Attachment;
import restmodule.models.AuthService;
import restmodule.models.ChangePasswordResponse;
import restmodule.models.DeepLinkUrlRequest;
import restmodule.models.DeepLinkUrlResponse;
import restmodule.models.Demonstration;
import restmodule.models.InspectorAvailable;
import restmodule.models.Photo;
import restmodule.models.ResetPassword;
import restmodule.models.SelfServiceTicketsResults;
import restmodule.models.Session;
import restmodule.models.TicketsCount;
import restmodule.models.ValidApi;
import restmodule.models.Video;
import restmodule.models.VoipAudio;
import restmodule.models.VoipRefCode;
import restmodule.models.profile.UserProfile;
import restmodule.models.setting.LvgSettings;
import restmodule.models.sync.SyncListRequest;
import restmodule.models.ticket.Ticket;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.TwilioObject;
import restmodule.models.ticket.notes.Note;
import restmodule.models.ticket.notes.NoteListRequest;
import restmodule.models.ticket.report.ReportModel;
import restmodule.models.ticket.shares.ShareResponse;
import restmodule.models.webrtc.WebRTCPublishing;
import restmodule.models.webrtc.WebRTCSessionRequest;
import restmodule.models.webrtc.WebRTCSessionResponse;
import restmodule.models.webrtc.WebRTCTokBox;
import restmodule.models.webrtc.remote.RemoteActivationRequest;
import restmodule.models.webrtc.remote.RemoteActivationResponse;
import restmodule.net.wrappers.AcceptArrivalWrapper;
import restmodule.net.wrappers.HeartbeatWrapper;
import restmodule.net.wrappers.ReportWrapper;
import restmodule.net.wrappers.TicketWrapper;
import restmodule.net.wrappers.VideoWrapper;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;

/**
 * Holds no methods of its own and serves as a namespace, so each nested interface can be passed to
 * Retrofit and turned into its own client.
 */
public interface IRestApi {
    /**
     * Groups calls for settings, version checks, upload progress, login and password reset; none
     * of these methods declares an auth header parameter.
     */
    public interface IPublic {
        /**
         * Blocking health check that returns the raw Response. A failed connection or a non-2xx
         * status is thrown as RetrofitError and never comes back as a Response.
         */
        @GET("/ping.html")
        public Response ping();

        /**
         * Bracketed names are sent literally as query keys, e.g. app[name]=...&app[platform]=...;
         * a null scope type or id leaves that pair out of the URL.
         */
        @GET("/api/settings")
        public Observable<LvgSettings> getSettingsRx(@Query("app[name]") String appName,
                                                     @Query("app[platform]") String platform, @Query("app[version]") String appVersion,
                                                     @Query("scope[object_type]") String scopeObjectType, @Query("scope[object_id]") Integer scopeObjectId);

        /**
         * Same request as the reactive and blocking getSettings variants; the trailing Callback
         * makes Retrofit run it asynchronously and deliver the parsed LvgSettings or the failure
         * there.
         */
        @GET("/api/settings")
        public void getSettings(@Query("app[name]") String appName, @Query("app[platform]") String platform,
                                @Query("app[version]") String appVersion, @Query("scope[object_type]") String scopeObjectType,
                                @Query("scope[object_id]") Integer scopeObjectId, Callback<LvgSettings> settingsCallback);

        /**
         * Sends the same app[...] identity triple as the settings calls but no scope, and parses
         * the body as a JSON array of ValidApi.
         */
        @GET("/api/versions")
        public void getApiVersions(@Query("app[name]") String appName, @Query("app[platform]") String platform,
                                   @Query("app[version]") String appVersion, Callback<List<ValidApi>> validApiCallback);

        /**
         * Blocking twin of the callback getSettings. Java picks between them by whether a Callback
         * is passed, and this one holds the calling thread until the body is parsed.
         */
        @GET("/api/settings")
        public LvgSettings getSettings(@Query("app[name]") String appName, @Query("app[platform]") String platform, @Query("app[version]") String appVersion,
                                       @Query("scope[object_type]") String scopeObjectType, @Query("scope[object_id]") Integer scopeObjectId);


        /**
         * Reports upload progress as form fields; percent is a String, so callers format the
         * number themselves. The Object return means no model fixes the response shape.
         */
        @FormUrlEncoded
        @PUT("/api/uploads")
        public Object updateProgressUpload(@Field("upload_type") String uploadType, @Field("uuid_hash") String uuidHash,
                                           @Field("percent") String percent);

        /**
         * Single-field form of the completion call; the overload below posts to the same path with
         * upload type and checksum as well.
         */
        @Deprecated
        @FormUrlEncoded
        @POST("/api/uploads/complete")
        public Object checkIfUploadCompleted(@Field("uuid_hash") String uuidHash);

        /**
         * Overload chosen when three strings are passed; a null checksum or upload type is dropped
         * from the form, not sent empty.
         */
        @FormUrlEncoded
        @POST("/api/uploads/complete")
        public Object checkIfUploadCompleted(@Field("upload_type") String uploadType,
                                             @Field("uuid_hash") String uuidHash, @Field("checksum") String checksum);


        /**
         * Sends the SyncListRequest as a serialized request body instead of form fields, so its
         * field names come from the model and the converter.
         */
        @POST("/api/uploads/sync_error")
        public Object uploadSyncError(@Body SyncListRequest syncListRequest);

        @FormUrlEncoded
        @Multipart
        @PUT("/api/tickets/")
        Observable<Users> putUser(@Path("id") int id,
                                  @Path("noteId") int noteId,
                                  @Field("user[first_name]") String firstName,
                                  @Field("user[last_name]") String lastName,
                                  @Field("user[phone]") String phone,
                                  @Field("user[mobile_registration_complete]") Boolean mobileRegistrationcomplete,
                                  @Part("user[photo]") TypedFile avatarFile);

        /**
         * Credentials travel in the form-encoded body, not the URL; the Session arrives through
         * the callback on success.
         */
        @FormUrlEncoded
        @POST("/api/sessions")
        public void postAuth(@Field("email") String email,
                             @Field("password") String password, Callback<Session> authCallback);

        /**
         * Nests the email under user[...], unlike postAuth, which sends a bare email field.
         */
        @FormUrlEncoded
        @POST("/api/password")
        public void postResetPassword(@Field("user[email]") String email, Callback<ResetPassword> authCallback);

        /**
         * Each map entry becomes one form field with its key used verbatim, so callers must supply
         * the exact server field names; null values are skipped.
         */
        @FormUrlEncoded
        @PUT("/api/password")
        public void putNewPassword(@FieldMap Map<String, String> params, Callback<ChangePasswordResponse> authCallback);

        /**
         * One field accepts either an email or a phone number; the response is parsed as
         * TicketsCount.
         */
        @FormUrlEncoded
        @POST("/api/self_service/send_deeplink")
        void sendDeepLink(@Field("customer[email_or_phone]") String emailOrPhone, Callback<TicketsCount> callback);
    }


    /**
     * Calls that register recorded videos under a demonstration and keep a live video marked as
     * active.
     */
    public interface IVideo {

        /**
         * Blocking create that serializes VideoWrapper as the body, while the post variants below
         * send form fields to the same path.
         */
        @POST("/api/demonstrations/{demonstration_id}/videos")
        Video create(@Path("demonstration_id") int demonstrationId, @Body VideoWrapper wrapper);

        /**
         * Map values are turned into strings with String.valueOf, so numbers and booleans arrive
         * as their text forms.
         */
        @FormUrlEncoded
        @POST("/api/demonstrations/{demonstration_id}/videos")
        Observable<Video> rxPost(@Path("demonstration_id") int demonstrationId, @FieldMap Map<String, Object> fieldMap);

        /**
         * Blocking counterpart of rxPost with the same map-to-form mapping.
         */
        @FormUrlEncoded
        @POST("/api/demonstrations/{demonstration_id}/videos")
        Video post(@Path("demonstration_id") int demonstrationId, @FieldMap Map<String, Object> parameters);

        /**
         * Primitive fields such as bitRate, height and size are sent even when zero (e.g. bitRate
         * 0 sends video[video_bitrate]=0). Boxed ones, such as audioBitRate or latitude, are left
         * out when null. A null X-Request-Id header is omitted.
         */
        @FormUrlEncoded
        @POST("/api/demonstrations/{demonstration_id}/videos")
        Video post(@Header("X-Request-Id") String headerXRequestId, @Path("demonstration_id") int demonstrationId,
                   @Field("video[longitude]") Double longitude, @Field("video[latitude]") Double latitude,
                   @Field("video[video_bitrate]") int bitRate, @Field("video[audio_bitrate]") Integer audioBitRate,
                   @Field("video[audio_channels]") Integer audioChannels, @Field("video[audio_recording_status]") Integer audioByteStatus,
                   @Field("video[avg_fps]") int avgFps, @Field("video[height]") int height, @Field("video[width]") int width,
                   @Field("video[duration]") int duration, @Field("video[file_size]") long size,
                   @Field("video[file_checksum]") String checkSum, @Field("metadata[app_id]") String appId,
                   @Field("metadata[device_id]") String deviceId, @Field("metadata[file_path]") String filePath,
                   @Field("video[created_at]") String createdAt);

        /**
         * Periodic PUT to the video's live path with a serialized HeartbeatWrapper; the raw
         * Response lets callers check status without a model.
         */
        @PUT("/api/videos/{video_hash_uuid}/live")
        Response putHeartbeat(@Path("video_hash_uuid") String videoHashUuid, @Body HeartbeatWrapper heartbeatWrapper);
    }

    /**
     * Photo upload as a multipart request, so a binary thumbnail can travel beside the metadata.
     */
    public interface IPhoto {

        /**
         * Every metadata value is a String part, so coordinates, size and position must be
         * formatted by the caller. The thumbnail is the sole binary part, and a null argument
         * omits its part.
         */
        @Multipart
        @POST("/api/photos/")
        Photo createPhoto(@Header("X-Request-Id") String headerXRequestId,
                          @Part("demonstration_uuid_hash") String demonstrationUuid,
                          @Part("video_uuid_hash") String videoUuid,
                          @Part("photo[latitude]") String latitude,
                          @Part("photo[longitude]") String longitude,
                          @Part("photo[file_size]") String fileSize,
                          @Part("photo[file_checksum]") String fileChecksum, @Part("photo[position]") String position,
                          @Part("photo[thumbnail]") TypedInput thumbnail,
                          @Part("metadata[app_id]") String appId,
                          @Part("metadata[device_id]") String deviceId,
                          @Part("metadata[file_path]") String filePath,
                          @Part("photo[title]") String title, @Part("photo[created_at]") String createdAt,
                          @Part("photo[measurements_metadata]") String measurementsMetadata);
    }

    /**
     * Three overloads post to the same demonstrations path, differing in header, sync style and
     * callback.
     */
    public interface IDemonstration {
        /**
         * The explicit code field is added after the map entries; a null code is dropped, which
         * lets callers leave it optional.
         */
        @FormUrlEncoded
        @POST("/api/demonstrations")
        Demonstration post(@Header("X-Request-Id") String headerXRequestId,
                           @FieldMap Map<String, Object> parameters, @Field("code") String optionalCode);

        /**
         * Asynchronous version without the X-Request-Id header; the result comes through the
         * callback.
         */
        @FormUrlEncoded
        @POST("/api/demonstrations")
        void post(@FieldMap Map<String, Object> parameters, @Field("code") String optionalCode,
                  Callback<Demonstration> demonstrationCallback);

        /**
         * Blocking version without the request id header; failures are thrown as RetrofitError.
         */
        @FormUrlEncoded
        @POST("/api/demonstrations")
        Demonstration post(@FieldMap Map<String, Object> parameters, @Field("code") String optionalCode);

    }

    /**
     * Ends a login session on the server.
     */
    public interface ISession {
        /**
         * Auth key and token are sent twice, as headers and as query parameters; any null header
         * is omitted. Callback<Response> hands back the raw response, not a parsed body.
         */
        @DELETE("/api/sessions")
        void delete(@Header("Zalrotia-Auth-Key") String headerZalrotiaAuthKey,
                    @Header("Zalrotia-Auth-Token") String headerZalrotiaAuthToken,
                    @Header("Zalrotia-Api-Token") String headerZalrotiaAuthApiToken,
                    @Query("auth_key") String authKey, @Query("auth_token") String authToken,
                    Callback<Response> cb);
    }


    /**
     * Calls for VoIP reference codes, cancelling by URL and fetching call audio.
     */
    public interface IVoip {
        /**
         * encode = false puts cancelUrl into the path unescaped, so "a/b/cancel" becomes PUT
         * /a/b/cancel. Because the template already starts with a slash, a value beginning with
         * "/" would yield a double slash.
         */
        @FormUrlEncoded
        @PUT("/{cancelUrl}")
        public void cancel(@Path(value = "cancelUrl", encode = false) String cancelUrl, @Field("date") String createdAt, ResponseCallback cb);

        /**
         * demonstrationId is boxed, so null omits that field, while code, token and status are
         * sent as given.
         */
        @FormUrlEncoded
        @POST("/api/ref_codes")
        void postRefCode(@Field("code") String code, @Field("token") String token,
                         @Field("demonstration_id") Integer demonstrationId,
                         @Field("availability_status") String availabilityStatus, Callback<VoipRefCode> cb);

        /**
         * ResponseCallback reports success from the raw response without parsing a body.
         */
        @DELETE("/api/ref_codes/{refCodeID}")
        void deleteRefCode(@Path("refCodeID") int refCodeId, ResponseCallback cb);

        /**
         * Looks up audio by its UUID hash string, not a numeric id.
         */
        @GET("/api/audios/{audioUuidHash}")
        void getAudio(@Path("audioUuidHash") String audioUuidHash, Callback<VoipAudio> audioCallback);
    }

    /**
     * Reads and updates the signed-in user's profile and location availability.
     */
    public interface IUserProfile {
        /**
         * The id is a String path segment, while ticket calls take int ids.
         */
        @GET("/api/users/{id}")
        void getUserProfile(@Path("id") String id, Callback<UserProfile> callback);

        /**
         * Null arguments are left out of the form, so a caller can send only the fields it
         * changes. Note the completion flag's key is user[is_mobile_registration_complete].
         */
        @FormUrlEncoded
        @PUT("/api/users/{id}")
        void updateUserProfile(@Path("id") String id,
                               @Field("user[first_name]") String firstName,
                               @Field("user[last_name]") String lastName,
                               @Field("user[phone]") String phone,
                               @Field("user[email]") String email,
                               @Field("user[is_mobile_registration_complete]") Boolean isComplete,
                               Callback<UserProfile> callback);

        /**
         * Sends the avatar's name, size and hex digest as nested form fields in a PUT to the user,
         * not the file bytes; the reply is parsed as UserProfile. fileSize is a primitive long, so
         * it is sent even when zero.
         */
        @FormUrlEncoded
        @PUT("/api/users/{id}")
        void getS3UploadAvatarSettings(@Path("id") String id,
                                       @Field("user[first_name]") String firstName,
                                       @Field("user[photo[file_name]]") String fileName,
                                       @Field("user[photo[file_size]]") long fileSize,
                                       @Field("user[photo[file_checksum]]]") String fileHexDigest,
                                       Callback<UserProfile> callback);

        /**
         * DELETE with no parameters, so the target user comes from the request's authentication
         * and not from the URL.
         */
        @DELETE("/api/users/location")
        void deleteInspectorAvailable(Callback<InspectorAvailable> callback);

        /**
         * Coordinates are boxed and dropped when null; availablePeriod is a primitive int and
         * always sent.
         */
        @FormUrlEncoded
        @POST("/api/users/location")
        void setInspectorAvailable(@Field("user[location][latitude]") Double latitude,
                                   @Field("user[location][longitude]") Double longitude,
                                   @Field("user[available_period]") int availablePeriod,
                                   Callback<InspectorAvailable> callback);


    }

    /**
     * Ticket listing, search, lifecycle updates, attachments, notes, shares, self-service access
     * and reports.
     */
    public interface ITicket {
        /**
         * Callback form of the detailed lookup; the overload below returns an Observable for the
         * same path.
         */
        @GET("/api/tickets/{id}/details")
        void getTicketDetailed(@Path("id") int id, Callback<TicketDetailed> ticketDetailedCallback);

        /**
         * Reactive twin of the callback lookup above.
         */
        @GET("/api/tickets/{id}/details")
        Observable<TicketDetailed> getTicketDetailed(@Path("id") int id);

        /**
         * Takes the id as a String, while the Observable overload takes an int. Java chooses by
         * argument type and by whether a Callback is present.
         */
        @GET("/api/tickets/{id}")
        void getTicketById(@Path("id") String id, Callback<Ticket> ticketDetailedCallback);

        /**
         * Reactive lookup keyed by an int id.
         */
        @GET("/api/tickets/{id}")
        Observable<Ticket> getTicketById(@Path("id") int id);

        /**
         * The boolean is sent as text, e.g. permitted_to_me=true.
         */
        @GET("/api/tickets/search")
        void getTicketSearch(@Query("search") String search, @Query("permitted_to_me") boolean isPermittedToMe,
                             Callback<List<Ticket>> searchTicketsCallback);

        /**
         * Reactive form of the search above with identical query pairs.
         */
        @GET("/api/tickets/search")
        Observable<List<Ticket>> getTicketSearch(@Query("search") String search, @Query("permitted_to_me") boolean isPermittedToMe);

        /**
         * Query parameters are appended after the fixed sort in the path: page 2, count 20, true
         * gives /api/tickets?q[s]=created_at%20desc&page=2&count=20&permitted_to_me=true.
         */
        @GET("/api/tickets?q[s]=created_at%20desc")
        void getOrderByDate(@Query("page") int page, @Query("count") int count, @Query("permitted_to_me") boolean permittedToMe, Callback<List<Ticket>> ticketCallBack);

        /**
         * Both coordinates use the key q[origin][] and are appended in declaration order, so 40.1
         * and -75.2 give q[origin][]=40.1&q[origin][]=-75.2; swapping the arguments swaps latitude
         * and longitude. A null radius drops q[within].
         */
        @GET("/api/tickets?q[by_distance]=1")
        void getOrderByLocation(@Query("page") int page, @Query("count") int count, @Query("q[within]") Integer radius, @Query("q[origin][]") Double latitudeOrigin, @Query("q[origin][]") Double longitudeOrigin, @Query("permitted_to_me") boolean permittedToMe, Callback<List<Ticket>> ticketCallBack);

        /**
         * Reactive version of the date-ordered page request.
         */
        @GET("/api/tickets?q[s]=created_at%20desc")
        Observable<List<Ticket>> getTicketsOrderByDate(@Query("page") int page, @Query("count") int count, @Query("permitted_to_me") boolean permittedToMe);

        /**
         * Blocking version that returns the parsed list directly.
         */
        @GET("/api/tickets?q[s]=created_at%20desc")
        List<Ticket> getListTicketsOrderByDate(@Query("page") int page, @Query("count") int count, @Query("permitted_to_me") boolean permittedToMe);

        /**
         * Reactive version of the distance-ordered listing; the same rule on the order of the two
         * q[origin][] values applies.
         */
        @GET("/api/tickets?q[by_distance]=1")
        Observable<List<Ticket>> getTicketsOrderByLocation(@Query("page") int page, @Query("count") int count,
                                                           @Query("q[within]") Integer radius, @Query("q[origin][]")
                                                           Double latitudeOrigin, @Query("q[origin][]") Double longitudeOrigin,
                                                           @Query("permitted_to_me") boolean permittedToMe);

        /**
         * Blocking version of the distance listing with the same query layout.
         */
        @GET("/api/tickets?q[by_distance]=1")
        List<Ticket> getListTicketsOrderByLocation(@Query("page") int page, @Query("count") int count,
                                                   @Query("q[within]") Integer radius, @Query("q[origin][]")
                                                   Double latitudeOrigin, @Query("q[origin][]") Double longitudeOrigin,
                                                   @Query("permitted_to_me") boolean permittedToMe);

        /**
         * Everything, including count=25 and the sort, is fixed in the path and no page parameter
         * exists, so each call requests the same first listing.
         */
        @GET("/api/tickets?assigned_to_me=true&count=25&q[s]=created_at%20desc&permitted_to_me=true")
        List<Ticket> getTicketsAssignedToMe();

        /**
         * Reactive form of the fixed assigned-to-me query.
         */
        @GET("/api/tickets?assigned_to_me=true&count=25&q[s]=created_at%20desc&permitted_to_me=true")
        Observable<List<Ticket>> getRxTicketsAssignedToMe();

        /**
         * Registers attachment metadata, not bytes. File name, size, checksum and types are
         * top-level fields, while title and timestamps are nested under attachment[...].
         */
        @FormUrlEncoded
        @POST("/api/tickets/{ticket_id}/attachments")
        Attachment createAttachment(@Header("X-Request-Id") String headerXRequestId, @Path("ticket_id") int ticketId,
                                    @Field("attachment[title]") String title, @Field("file_name") String name,
                                    @Field("file_size") long size, @Field("file_checksum") String checkSum,
                                    @Field("file_type") String fileType, @Field("mime_type") String mimeType,
                                    @Field("attachment[taken_at]") String takenAt,
                                    @Field("attachment[created_at]") String createdAt);

        /**
         * Callback variant without the taken_at and created_at fields sent by the blocking
         * overload.
         */
        @Deprecated
        @FormUrlEncoded
        @POST("/api/tickets/{ticket_id}/attachments")
        void createAttachment(@Header("X-Request-Id") String headerXRequestId, @Path("ticket_id") int ticketId,
                                    @Field("attachment[title]") String title, @Field("file_name") String name,
                                    @Field("file_size") long size, @Field("file_checksum") String checkSum,
                                    @Field("file_type") String fileType, @Field("mime_type") String mimeType,
                                    Callback<Attachment> attachmentCallback);

        /**
         * Serializes AcceptArrivalWrapper as the request body instead of form fields.
         */
        @PUT("/api/tickets/{id}/arrival")
        public void acceptArrival(@Path("id") int id, @Body AcceptArrivalWrapper wrapper, Callback<Ticket> cb);

        /**
         * Sends the acceptance decision as an int status form field.
         */
        @FormUrlEncoded
        @POST("/api/tickets/{id}/assignment/accept")
        void acceptAssignment(@Path("id") int id, @Field("status") int status, Callback<Assigned> callback);

        /**
         * The completion timestamp goes under the form key date, as a caller-formatted string.
         */
        @FormUrlEncoded
        @PUT("/api/tickets/{id}/complete_inspection")
        void putInspectionComplete(@Path("id") int id,
                                   @Field("date") String createdAt, Callback<Ticket> callback);

        /**
         * Sends the timestamp under job_completed_at, while the blocking overload below posts it
         * under date.
         */
        @FormUrlEncoded
        @PUT("/api/tickets/{id}/complete_job")
        void completeJob(@Path("id") int id,
                         @Field("job_completed_at") String job_completed_at, Callback<Ticket> ticketCallback);

        /**
         * Blocking variant that posts the timestamp as date and returns the updated Ticket.
         */
        @FormUrlEncoded
        @PUT("/api/tickets/{id}/complete_job")
        public Ticket completeJob(@Path("id") int id, @Field("date") String createdAt);

        /**
         * POSTs the phone number under audio[phone] and parses the reply into TwilioObject.
         */
        @FormUrlEncoded
        @POST("/api/tickets/{id}/voip")
        void getCapabilityToken(@Path("id") int id, @Field("audio[phone]") String cellPhone,
                                Callback<TwilioObject> twilioObjectCallback);

        /**
         * Retrofit maps each argument by its annotation, not by parameter name, so argument order
         * must match this list; null values drop their fields.
         */
        @Deprecated
        @FormUrlEncoded
        @POST("/api/tickets")
        void postNew(@Header("X-Request-Id") String headerXRequestId,
                     @Field("ticket[reference_uid]") String refUid, @Field("ticket[longitude]") Double longitude,
                     @Field("ticket[latitude]") Double latitude, @Field("ticket[source_tag_id]") String sourceTagId,
                     @Field("ticket[customer_attributes][first_name]") String fname,
                     @Field("ticket[customer_attributes][last_name]") String lname,
                     @Field("ticket[customer_attributes][address]") String address,
                     @Field("ticket[customer_attributes][city]") String city,
                     @Field("ticket[customer_attributes][state]") String state,
                     @Field("ticket[customer_attributes][zip]") String zip,
                     @Field("ticket[customer_attributes][account_uid]") String accountUID,
                     @Field("ticket[video_capture]") String videoCapture, Callback<Ticket> callback);

        /**
         * Serializes DeepLinkUrlRequest as the body and returns the link through the callback.
         */
        @POST("/api/tickets/{ticket_id}/deep_link")
        void postDeepLinkUrl(@Path("ticket_id") int ticketId, @Body DeepLinkUrlRequest wrapper,
                             Callback<DeepLinkUrlResponse> deepLinkUrlResponseCallback);

        /**
         * The map's entries are added after the fixed fields. A key that repeats a fixed field
         * name is sent as a second pair, not as a replacement.
         */
        @Deprecated
        @FormUrlEncoded
        @POST("/api/tickets")
        void createTicket(@Header("X-Request-Id") String headerXRequestId,
                          @Field("ticket[reference_uid]") String refUid, @Field("ticket[longitude]") Double longitude,
                          @Field("ticket[latitude]") Double latitude, @Field("ticket[source_tag_id]") String sourceTagId,
                          @Field("ticket[customer_attributes][first_name]") String fname,
                          @Field("ticket[customer_attributes][last_name]") String lname,
                          @Field("ticket[customer_attributes][address]") String address,
                          @Field("ticket[customer_attributes][city]") String city,
                          @Field("ticket[customer_attributes][state]") String state,
                          @Field("ticket[customer_attributes][zip]") String zip,
                          @Field("ticket[customer_attributes][account_uid]") String accountUID,
                          @Field("ticket[video_capture]") String videoCapture, @FieldMap Map<String, String>
                                  createTicketParametersMap,
                          Callback<Ticket> callback);

        /**
         * Variant without the request id header and the video_capture field.
         */
        @Deprecated
        @FormUrlEncoded
        @POST("/api/tickets")
        void createTicket(@Field("ticket[reference_uid]") String refUid, @Field("ticket[longitude]") Double longitude,
                          @Field("ticket[latitude]") Double latitude, @Field("ticket[source_tag_id]") String sourceTagId,
                          @Field("ticket[customer_attributes][first_name]") String fname,
                          @Field("ticket[customer_attributes][last_name]") String lname,
                          @Field("ticket[customer_attributes][address]") String address,
                          @Field("ticket[customer_attributes][city]") String city,
                          @Field("ticket[customer_attributes][state]") String state,
                          @Field("ticket[customer_attributes][zip]") String zip,
                          @Field("ticket[customer_attributes][account_uid]") String accountUID, Callback<Ticket> callback);

        /**
         * Blocking form of postNew, returning the created Ticket or throwing RetrofitError.
         */
        @Deprecated
        @FormUrlEncoded
        @POST("/api/tickets")
        Ticket postNewTicket(@Header("X-Request-Id") String headerXRequestId,
                             @Field("ticket[reference_uid]") String refUid, @Field("ticket[longitude]") Double longitude,
                             @Field("ticket[latitude]") Double latitude, @Field("ticket[source_tag_id]") String sourceTagId,
                             @Field("ticket[customer_attributes][first_name]") String fname,
                             @Field("ticket[customer_attributes][last_name]") String lname,
                             @Field("ticket[customer_attributes][address]") String address,
                             @Field("ticket[customer_attributes][city]") String city,
                             @Field("ticket[customer_attributes][state]") String state,
                             @Field("ticket[customer_attributes][zip]") String zip,
                             @Field("ticket[customer_attributes][account_uid]") String accountUID,
                             @Field("ticket[video_capture]") String videoCapture);

        /**
         * Reactive form of the same form-encoded ticket creation.
         */
        @Deprecated
        @FormUrlEncoded
        @POST("/api/tickets")
        Observable<Ticket> rxPostNew(@Header("X-Request-Id") String headerXRequestId,
                                     @Field("ticket[reference_uid]") String refUid, @Field("ticket[longitude]") Double longitude,
                                     @Field("ticket[latitude]") Double latitude, @Field("ticket[source_tag_id]") String sourceTagId,
                                     @Field("ticket[customer_attributes][first_name]") String fname,
                                     @Field("ticket[customer_attributes][last_name]") String lname,
                                     @Field("ticket[customer_attributes][address]") String address,
                                     @Field("ticket[customer_attributes][city]") String city,
                                     @Field("ticket[customer_attributes][state]") String state,
                                     @Field("ticket[customer_attributes][zip]") String zip,
                                     @Field("ticket[customer_attributes][account_uid]") String accountUID,
                                     @Field("ticket[video_capture]") String videoCapture);

        /**
         * Sends the ticket as a serialized TicketWrapper body, not flattened form fields.
         */
        @POST("/api/tickets")
        void postNewTicket(@Header("X-Request-Id") String headerXRequestId,
                           @Body TicketWrapper wrapper, Callback<Ticket> callback);

        /**
         * Blocking overload of the body-based create, told apart by the missing Callback.
         */
        @POST("/api/tickets")
        Ticket postNewTicket(@Header("X-Request-Id") String headerXRequestId,
                             @Body TicketWrapper wrapper);


        /**
         * The callback form parses the reply as TicketDetailed, while the blocking overload below
         * parses the same endpoint as Ticket.
         */
        @PUT("/api/tickets/{id}")
        void updateTicket(@Path("id") int id, @Body TicketWrapper wrapper, Callback<TicketDetailed> callback);

        /**
         * Blocking update returning the reply parsed as Ticket.
         */
        @PUT("/api/tickets/{id}")
        Ticket updateTicket(@Path("id") int id, @Body TicketWrapper wrapper);

        /**
         * Adds ticket[customer_attributes][id], so the existing customer record is named; a null
         * id omits the field.
         */
        @Deprecated
        @FormUrlEncoded
        @PUT("/api/tickets/{id}")
        Observable<Ticket> rxPutNew(@Path("id") int id, @Field("ticket[reference_uid]") String refUid,
                                    @Field("ticket[longitude]") Double longitude, @Field("ticket[latitude]") Double latitude,
                                    @Field("ticket[source_tag_id]") String sourceTagId,
                                    @Field("ticket[customer_attributes][first_name]") String fname,
                                    @Field("ticket[customer_attributes][last_name]") String lname,
                                    @Field("ticket[customer_attributes][address]") String address,
                                    @Field("ticket[customer_attributes][city]") String city,
                                    @Field("ticket[customer_attributes][state]") String state,
                                    @Field("ticket[customer_attributes][zip]") String zip,
                                    @Field("ticket[customer_attributes][account_uid]") String accountUID,
                                    @Field("ticket[customer_attributes][id]") Integer customerId);

        /**
         * Callback twin of rxPutNew with the same field list.
         */
        @Deprecated
        @FormUrlEncoded
        @PUT("/api/tickets/{id}")
        void updateTicket(@Path("id") int id,
                          @Field("ticket[reference_uid]") String refUid, @Field("ticket[longitude]") Double longitude,
                          @Field("ticket[latitude]") Double latitude, @Field("ticket[source_tag_id]") String sourceTagId,
                          @Field("ticket[customer_attributes][first_name]") String fname,
                          @Field("ticket[customer_attributes][last_name]") String lname,
                          @Field("ticket[customer_attributes][address]") String address,
                          @Field("ticket[customer_attributes][city]") String city,
                          @Field("ticket[customer_attributes][state]") String state,
                          @Field("ticket[customer_attributes][zip]") String zip,
                          @Field("ticket[customer_attributes][account_uid]") String accountUID,
                          @Field("ticket[customer_attributes][id]") Integer customerId,
                          Callback<Ticket> callback);

        /**
         * Callback form of note creation; the content travels as note[content].
         */
        @FormUrlEncoded
        @POST("/api/tickets/{id}/notes")
        void createNote(@Path("id") int id, @Field("note[content]") String content, Callback<Note> callback);

        /**
         * Reactive form of note creation.
         */
        @FormUrlEncoded
        @POST("/api/tickets/{id}/notes")
        Observable<Note> rxPostNote(@Path("id") int id, @Field("note[content]") String content);

        /**
         * Blocking form of note creation.
         */
        @FormUrlEncoded
        @POST("/api/tickets/{id}/notes")
        Note createNote(@Path("id") int id, @Field("note[content]") String content);

        /**
         * Posts a raw JsonObject built by the caller, so its shape is not checked here; the reply
         * is read as a single Note.
         */
        @POST("/api/tickets/{id}/notes/bulk")
        Observable<Note> rxPostNoteBulk(@Path("id") int id, @Body JsonObject body);

        /**
         * Same bulk path as rxPostNoteBulk, but with a typed request and the reply parsed as a
         * list of notes.
         */
        @POST("/api/tickets/{id}/notes/bulk")
        public List<Note> createBulkNote(@Path("id") int id, @Body NoteListRequest noteListRequest);

        /**
         * Both ids fill path segments, as in /api/tickets/7/notes/12.
         */
        @FormUrlEncoded
        @PUT("/api/tickets/{id}/notes/{noteId}")
        Observable<Note> rxPutNote(@Path("id") int id, @Path("noteId") int noteId,
                                   @Field("note[content]") String noteContent);

        /**
         * A list field sends one pair per element: ["a","b"] becomes emails[]=a&emails[]=b, and
         * null elements are skipped.
         */
        @FormUrlEncoded
        @POST("/api/tickets/{id}/shares")
        void createTicketShares(@Path("id") int id,
                                @Field("emails[]") ArrayList<String> emailList,
                                @Field("message") String noteContent,
                                Callback<List<ShareResponse>> callback);

        /**
         * Shares are deleted by their own id at a top-level path, not under the ticket.
         */
        @DELETE("/api/shares/{id}")
        void deleteShare(@Path("id") int id, Callback<ShareResponse> responseCallback);

        /**
         * Lists the ticket's shares as an array of ShareResponse.
         */
        @GET("/api/tickets/{id}/shares")
        void getTicketShares(@Path("id") int id, Callback<List<ShareResponse>> callback);

        /**
         * Returns the raw Response so the caller can read the file body itself without a
         * converter.
         */
        @GET("/api/content_entities/{folder_id}/download")
        void downloadFile(@Path("folder_id") String folderId, @Query("t") String t, Callback<Response> callback);

        /**
         * Page and count are primitive and sent on every request.
         */
        @GET("/api/tickets/{ticket_id}/notes")
        void getNotes(@Path("ticket_id") int ticketId, @Query("page") int page, @Query("count") int count, Callback<List<Note>> callback);

        /**
         * Self-service credentials are sent both as headers and as query parameters, together with
         * a checkin[token] value.
         */
        @GET("/api/tickets/{id}/details")
        void getSelfServiceTicketDetails(@Header("Self-Service-Auth-Key") String headerAuthKey, @Header("Self-Service-Auth-Token") String headerAuthToken, @Path("id") int id, @Query("self_service_auth_key") String authKey, @Query("self_service_auth_token") String authToken, @Query("checkin[token]") String token, Callback<TicketDetailed> callback);

        /**
         * Older overload with a different parameter order and no checkin token; Java tells it
         * apart by the position of the int id.
         */
        @Deprecated
        @GET("/api/tickets/{id}/details")
        void getSelfServiceTicketDetails(@Header("Self-Service-Auth-Key") String headerAuthKey, @Header("Self-Service-Auth-Token") String headerAuthToken, @Query("self_service_auth_key") String authKey, @Query("self_service_auth_token") String authToken, @Path("id") int id, Callback<TicketDetailed> callback);

        /**
         * Passes represent_action as a query value beside the same self-service credentials.
         */
        @GET("/api/self_service/tickets")
        void getSelfServiceTickets(@Header("Self-Service-Auth-Key") String headerAuthKey, @Header("Self-Service-Auth-Token") String headerAuthToken, @Query("represent_action") String represent_action, @Query("self_service_auth_key") String authKey, @Query("self_service_auth_token") String authToken, Callback<SelfServiceTicketsResults> cb);

        /**
         * Authenticates with query parameters alone; unlike the detail call, no self-service
         * headers are sent.
         */
        @GET("/api/tickets/{ticket_id}/notes")
        void getSelfServiceNotes(@Path("ticket_id") int ticketId, @Query("page") int page,
                                 @Query("count") int count, @Query("self_service_auth_key") String authKey,
                                 @Query("self_service_auth_token") String authToken, Callback<List<Note>> callback);

        /**
         * Report calls use nested types of ReportModel for results and settings.
         */
        @GET("/api/ticket_reports/{report_id}")
        void getReport(@Path("report_id") int reportId, Callback<ReportModel.ReportResult> reportCallback);

        /**
         * Report settings without a ticket scope.
         */
        @GET("/api/ticket_reports/setting")
        void getReportSettings(Callback<ReportModel.Settings> reportCallback);

        /**
         * Report settings for one ticket, keyed by its id in the path.
         */
        @GET("/api/ticket_reports/setting/{ticket_id}")
        void getReportSettingsByTicketId(@Path("ticket_id") int ticketId, Callback<ReportModel.Settings> reportCallback);

        /**
         * Serializes ReportWrapper as the body and returns the created report result.
         */
        @POST("/api/ticket_reports")
        void postReport(@Body ReportWrapper wrapper, Callback<ReportModel.ReportResult> reportCallback);

    }

    /**
     * Endpoint discovery. The path prefix picks production or staging, /users serves enterprise
     * accounts by email, and /customers serves self-service users by email or phone.
     */
    public interface IAuthService {
        /**
         * Enterprise lookup under the production prefix.
         */
        @GET("/production/env/users")
        void getEnterpriseEndPointProduction(@Query("email") String email, Callback<AuthService> callback);

        /**
         * Self-service lookup under the production prefix; the parameter named email is sent as
         * email_or_phone.
         */
        @GET("/production/env/customers")
        void getSelfServiceEndPointProduction(@Query("email_or_phone") String email, Callback<AuthService> callback);

        /**
         * Same lookup as the production enterprise call, under the staging prefix.
         */
        @GET("/staging/env/users")
        void getEnterpriseEndPointStaging(@Query("email") String email, Callback<AuthService> callback);

        /**
         * Same lookup as the production self-service call, under the staging prefix.
         */
        @GET("/staging/env/customers")
        void getSelfServiceEndPointStaging(@Query("email_or_phone") String email, Callback<AuthService> callback);
    }

    /**
     * Video call session setup, publishing, stopping and remote activation.
     */
    public interface IWEbRTC {
        /**
         * Parameterless GET whose reply is parsed as WebRTCTokBox.
         */
        @GET("/api/webrtc/precall-test")
        void precallTest(Callback<WebRTCTokBox> webRTCTokBoxCallback);

        /**
         * Asynchronous session creation; getSession below posts the same request and blocks.
         */
        @POST("/api/webrtc/sessions")
        void createSession(@Body WebRTCSessionRequest wrapper, Callback<WebRTCSessionResponse> webRTCSessionResponseCallback);

        /**
         * Blocking form of createSession with the same body and path.
         */
        @POST("/api/webrtc/sessions")
        WebRTCSessionResponse getSession(@Body WebRTCSessionRequest wrapper);

        /**
         * DELETE whose video id and stop reason travel as query parameters, since this call sends
         * no body.
         */
        @DELETE("/api/webrtc/sessions")
        void stopVideo(@Query("video_id") int videoId, @Query("stop_reason") String stopReason, ResponseCallback responseCallback);

        /**
         * Request and reply types are nested classes of WebRTCPublishing.
         */
        @POST("/api/webrtc/participants")
        void startVideoPublishing(@Body WebRTCPublishing.Request request, Callback<WebRTCPublishing.Response> responseCallback);

        /**
         * Blocking PUT that serializes the request as the body and returns the parsed activation
         * reply.
         */
        @PUT("/api/webrtc/remote_activation")
        RemoteActivationResponse remoteActivation(@Body RemoteActivationRequest request);
    }

}
