/*
 * Creates demonstration records on the server through the IDemonstration REST interface. Each
 * public method reads the VOIP ref code from VoipController prefs and drops it when the
 * application type is 5. It then posts a form map built by getMap, which combines the current
 * location, device and app details with an optional ticket id and creation time. Foreground calls
 * go through the service on the critical UI client. getNewBackground first checks the session and
 * the user's tenant, then blocks on the long-operation client.
 */
package restmodule.net.rest;

import android.location.Location;

import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.voip.VoipController;

import java.util.HashMap;
import java.util.Map;

import restmodule.ENoAuthSession;
import restmodule.EUserFromOtherTenant;
import restmodule.models.Demonstration;
import restmodule.models.Session;
import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.Callback;

public class RestDemonstration extends Rest
{
    /**
     * Both proxies target the same interface and differ only in HTTP client: the critical UI
     * client for foreground calls and the long-operation client for getNewBackground.
     */
    public RestDemonstration()
    {
        service = createThreadService(IRestApi.IDemonstration.class, true, uiHTTPCriticalClient, Rest.LOG_LEVEL);
        serviceBackground = createThreadService(IRestApi.IDemonstration.class, true, srvHTTPLongOperationClient, Rest.LOG_LEVEL);
    }

    private IRestApi.IDemonstration service;
    private IRestApi.IDemonstration serviceRetrofit2;
    private IRestApi.IDemonstration serviceBackground;

    /**
     * Builds the form fields, each keyed as demonstration[...]. Location keys are added only when
     * LvgLocationManager has a fix, and coordinates_mode is true for a real fix and false for a
     * mock-provider fix. A null ticket id or creation time leaves its key out instead of sending
     * an empty value, so getMap(null, null) yields just the seven device and app keys plus any
     * location keys.
     */
    private Map<String, Object> getMap(Integer ticketId, String createDateTimeISOString)
    {
        Map<String, Object> map = new HashMap<>();

        Location location = LvgLocationManager.getCurrentLocation();
        if (location != null)
        {
            map.put("demonstration[latitude]", location.getLatitude());
            map.put("demonstration[longitude]", location.getLongitude());
            map.put("demonstration[coordinates_mode]", !location.isFromMockProvider());
        }

        map.put("demonstration[app_version]", getAppVersion());
        map.put("demonstration[app_name]", getAppName());
        map.put("demonstration[device_app_uuid]", getDeviceAppUUID());
        map.put("demonstration[device_uuid]", getDeviceUUID());
        map.put("demonstration[device_model]", getDeviceModel());
        map.put("demonstration[device_type]", getDeviceType());
        map.put("demonstration[device_os_version]", getOsVersion());

        //Add ticket id when present
        if (ticketId != null)
            map.put("demonstration[ticket_id]", ticketId);

        if (createDateTimeISOString != null)
            map.put("demonstration[created_at]", createDateTimeISOString);

        return map;
    }

    /**
     * With a callback the post runs asynchronously and this returns null at once, so the result
     * arrives only through the callback. Without a callback it blocks and returns the server's
     * Demonstration. demonstrationUUID is passed only in the blocking form.
     */
    public Demonstration getNew(String demonstrationUUID, Integer ticketId, Callback<Demonstration> callback, String createDateTimeISOString)
    {
        String refCode = (VoipController.getPrefs()).getRefCode();
        if (5 == ApplicationType.getApplicationType())
            refCode = null;

        if (callback != null)
        {
            service.post(getMap(ticketId, createDateTimeISOString), refCode, callback);
            return null;
        }
        return service.post(demonstrationUUID, getMap(ticketId, createDateTimeISOString), refCode);
    }


    /**
     * Throws ENoAuthSession when there is no valid session and EUserFromOtherTenant when the user
     * does not match the stored session, both before any network call; otherwise it blocks on the
     * long-operation client.
     */
    public Demonstration getNewBackground(Users user, String demonstrationUUID, Integer ticketId, String createDateTimeISOString) throws ENoAuthSession, EUserFromOtherTenant
    {
        if (!Session.sessionValidation())
        {
            throw new ENoAuthSession();
        }
        if (!Session.userValidation(user, SessionPrefs.getSession()))
        {
            throw new EUserFromOtherTenant();
        }
        String refCode = (VoipController.getPrefs()).getRefCode();

        if (5 == ApplicationType.getApplicationType())
            refCode = null;

        return serviceBackground.post(demonstrationUUID, getMap(ticketId, createDateTimeISOString), refCode);
    }

    /**
     * Blocking post that takes the ticket id from the claim, or sends no ticket id when the claim
     * is null.
     */
    public Demonstration getNewDemonstration(Claims claim, String createDateTimeISOString)
    {
        String refCode = (VoipController.getPrefs()).getRefCode();
        if (5 == ApplicationType.getApplicationType())
            refCode = null;

        Integer ticketId = null;
        if (claim != null)
        {
            ticketId = claim.getTicketId();
        }
        return service.post(getMap(ticketId, createDateTimeISOString), refCode);
    }
}
