/*
 * Keeps one lazily created instance of each REST service wrapper in static fields and hands it out
 * through a getter, so callers across the app share the same wrapper. Each getter builds its
 * wrapper on the first call, or on the first call after the field has been cleared.
 * resetRestService refreshes Rest.endPoint and then clears every cached wrapper except the
 * auth-service one, so the next getter call builds a fresh wrapper; setDebug(true) triggers the
 * same reset.
 */
package restmodule.net;

import restmodule.net.rest.RestAttachment;
import restmodule.net.rest.RestAuthService;
import restmodule.net.rest.RestDeepLink;
import restmodule.net.rest.RestDemonstration;
import restmodule.net.rest.RestPhoto;
import restmodule.net.rest.RestPublic;
import restmodule.net.rest.RestSession;
import restmodule.net.rest.RestTicket;
import restmodule.net.rest.RestUser;
import restmodule.net.rest.RestVOIP;
import restmodule.net.rest.RestVideo;
import restmodule.net.rest.RestWebRTC;
import restmodule.net.rest.SelfServiceRestTicket;

/**
 * Lazily creates and caches the REST service wrappers.
 * {@link #resetRestService()} drops all cached instances so they are recreated with the current end point.
 */
public class RestManager {
    /**
     * One slot per wrapper; a null value means the next getter call creates it.
     */
    private static RestDemonstration restDemonstration;
    private static RestVideo restVideo;
    private static RestPhoto restPhoto;
    private static RestPublic restPublic;
    private static RestTicket restTicket;
    private static RestSession restSession;
    private static RestDeepLink restDeepLink;
    private static RestVOIP restVOIP;
    private static RestUser restUser;
    private static RestAttachment restAttachment;
    private static SelfServiceRestTicket selfServiceRestTicket;
    private static RestWebRTC restWebRTC;

    /**
     * Check-then-create: the wrapper is built on first use and reused until resetRestService sets
     * the field back to null; the other getters follow the same pattern.
     */
    public static RestDemonstration getDemonstration() {
        if (restDemonstration == null) {
            restDemonstration = new RestDemonstration();
        }
        return restDemonstration;
    }

    public static RestVideo getVideo() {
        if (restVideo == null) {
            restVideo = new RestVideo();
        }
        return restVideo;
    }

    public static RestPhoto getPhoto() {
        if (restPhoto == null) {
            restPhoto = new RestPhoto();
        }
        return restPhoto;
    }

    public static RestAttachment getAttachment() {
        if (restAttachment == null) {
            restAttachment = new RestAttachment();
        }
        return restAttachment;
    }

    public static RestPublic getPublic() {
        if (restPublic == null) {
            restPublic = new RestPublic();
        }
        return restPublic;
    }

    public static RestTicket getTicket() {
        if (restTicket == null) {
            restTicket = new RestTicket();
        }
        return restTicket;
    }

    public static SelfServiceRestTicket getSelfServiceRestTicket() {
        if (selfServiceRestTicket == null) {
            selfServiceRestTicket = new SelfServiceRestTicket();
        }
        return selfServiceRestTicket;
    }

    public static RestSession getSession() {
        if (restSession == null) {
            restSession = new RestSession();
        }
        return restSession;
    }

    public static RestUser getUser() {
        if (restUser == null) {
            restUser = new RestUser();
        }
        return restUser;
    }

    public static RestDeepLink getDeepLink() {
        if (restDeepLink == null) {
            restDeepLink = new RestDeepLink();
        }
        return restDeepLink;
    }

    public static RestVOIP getRestVOIP() {
        if (restVOIP == null) {
            restVOIP = new RestVOIP();
        }
        return restVOIP;
    }

    public static RestWebRTC getRestWebRTC() {
        if (restWebRTC == null) {
            restWebRTC = new RestWebRTC();
        }
        return restWebRTC;
    }

    /**
     * Only true has an effect, a reset; the flag itself is not stored, and false leaves every
     * cached wrapper in place.
     */
    public static void setDebug(boolean v) {
        if (v) {
            resetRestService();
        }
    }
    /**
     * Public and left out of resetRestService, so it survives resets; its constructor uses a fixed
     * auth-service URL rather than the current end point.
     */
    public static RestAuthService restAuthService;
    public static RestAuthService getRestAuthService() {
        if (restAuthService == null) {
            restAuthService = new RestAuthService();
        }
        return restAuthService;
    }
    public static void resetRestService() {
        // Refreshes Rest.endPoint from Rest.getEndPoint() before dropping the wrappers, so the
        // ones built afterwards see the new value.
        Rest.endPoint = Rest.getEndPoint();
        // A wrapper added to this class needs its own null assignment here, otherwise it survives
        // resets and keeps the end point it was built with.
        restDemonstration = null;
        restVideo = null;
        restPhoto = null;
        restPublic = null;
        restTicket = null;
        restSession = null;
        restDeepLink = null;
        restVOIP = null;
        restUser = null;
        restAttachment = null;
        selfServiceRestTicket = null;
        restWebRTC = null;
    }
}
