/*
 * Wraps work as Callables so that nothing runs until call is invoked, and the caller chooses the
 * thread by where it invokes it. The base class simply returns the value given to its constructor.
 * Each nested subclass passes null to that constructor and overrides call with one RestManager
 * request built from arguments kept at construction. That request returns its result directly, and
 * any exception it throws leaves call unchanged.
 */
package com.zalrotia.sdk2.helpers;

import android.location.Location;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.DateUtilities;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import restmodule.models.Demonstration;
import restmodule.models.Video;
import restmodule.models.setting.LvgSettings;
import restmodule.models.ticket.SourceTag;
import restmodule.models.ticket.Ticket;
import restmodule.models.webrtc.WebRTCSessionRequest;
import restmodule.models.webrtc.WebRTCSessionResponse;
import restmodule.net.RestManager;

public class RxCallable<T> implements Callable<T> {

    private T objectThatWillBeReturnedAsCallable;

    public RxCallable(T objectThatWillBeReturnedAsCallable) {
        this.objectThatWillBeReturnedAsCallable = objectThatWillBeReturnedAsCallable;
    }

    @Override
    public T call() throws Exception {
        // Returns the same object on every call.
        return objectThatWillBeReturnedAsCallable;
    }

    public static class GetSettings extends RxCallable<LvgSettings> {

        String objectType;
        Integer objectId;

        /**
         * The no-argument form passes null type and id straight to getSettings.
         */
        public GetSettings() {
            super(null);
            objectType = null;
            objectId = null;
        }

        public GetSettings(String objectType, Integer objectId) {
            super(null);
            this.objectType = objectType;
            this.objectId = objectId;
        }

        @Override
        public LvgSettings call() throws Exception {
            // A new settings request is made on every call.
            return RestManager.getPublic().getSettings(objectType, objectId);
        }
    }

    public static class GetTicketsRx extends RxCallable<List<Ticket>> {

        public GetTicketsRx() {
            super(null);
        }

        @Override
        public List<Ticket> call() throws Exception {
            return RestManager.getTicket().getTicketsAssignedToMe();
        }
    }

    public static class GetDemonstration extends RxCallable<Demonstration> {

        private Claims claims;
        private Date date;

        public GetDemonstration(Claims claims, Date date) {
            super(null);
            this.claims = claims;
            this.date = date;
        }

        @Override
        public Demonstration call() throws Exception {
            // A still-valid demonstration in CommonSingleton is returned without a request;
            // otherwise the date is sent as an ISO date-time string.
            if (CommonSingleton.getInstance().isValidDemonstration()) {
                return CommonSingleton.getInstance().getDemonstration();
            }
            return RestManager.getDemonstration()
                    .getNewDemonstration(claims, DateUtilities.getDateTimeAsISOString(date));
        }
    }

    public static class GetVideo extends RxCallable<Video> {

        private final Video video;

        public GetVideo(Video video) {
            super(null);
            this.video = video;
        }

        @Override
        public Video call() throws Exception {
            // Returns the Video the server answers with, not the object passed to the constructor.
            return RestManager.getVideo().create(video);
        }
    }


    public static class GetWebRTCSession extends RxCallable<WebRTCSessionResponse> {

        private final WebRTCSessionRequest request;

        public GetWebRTCSession(WebRTCSessionRequest request) {
            super(null);
            this.request = request;
        }

        @Override
        public WebRTCSessionResponse call() throws Exception {
            // Sends the stored request as is and returns the server's session response.
            return RestManager.getRestWebRTC().getSession(request);
        }
    }

    /**
     * Task with nessesery data for send to server
     * @deprecated
     */
    @Deprecated
    public static class PostNewTicket extends RxCallable<Ticket> {

        /**
         * Package-private and set only in the constructor, so one instance always posts the same
         * ticket data.
         */
        String ticketExtID;
        String firstName;
        String lastName;
        String city;
        String address;
        String state;
        String zip;
        String policyNo;
        String requestID;
        Location location;
        SourceTag sourceTag;

        public PostNewTicket(String requestID, String ticketExtID, Location location, String firstName,
                             String lastName, String address, String city, String state, String zip,
                             String policyNo, SourceTag sourceTag) {
            super(null);

            this.requestID = requestID;
            this.ticketExtID = ticketExtID;
            this.firstName = firstName;
            this.lastName = lastName;
            this.city = city;
            this.address = address;
            this.state = state;
            this.zip = zip;
            this.policyNo = policyNo;
            this.location = location;
            this.sourceTag = sourceTag;
        }

        @Override
        public Ticket call() throws Exception {
            // The request takes its arguments in a different order from the constructor, with
            // sourceTag right after location, and always sends the fixed value "both" as its last
            // argument.
            return RestManager.getTicket().postNewTicket(requestID, ticketExtID,
                    location, sourceTag, firstName, lastName, address, city, state, zip, policyNo,
                    "both");
        }
    }
}
