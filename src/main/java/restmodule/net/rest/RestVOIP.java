/*
 * Manages VOIP ref codes and their audio through IVoip on the critical UI client, logging at the
 * separate VOIP log level. Every call is asynchronous.
 */
package restmodule.net.rest;

import com.zalrotia.sdk.utils.DateUtilities;

import java.util.Date;

import restmodule.models.VoipAudio;
import restmodule.models.VoipRefCode;
import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.Callback;
import retrofit.ResponseCallback;

public class RestVOIP extends Rest
{
    private IRestApi.IVoip service;

    public RestVOIP() {
        this.service = createThreadService(IRestApi.IVoip.class,
                true,
                uiHTTPCriticalClient,
                Rest.LOG_LEVEL_VOIP);
    }

    public void postRefCode(String refCode, String deviceId, Integer demonstrationId, String demonstrationUuid, Callback<VoipRefCode> callback) {
        service.postRefCode(refCode, deviceId, demonstrationId, demonstrationUuid, callback);
    }

    /**
     * Takes the ref code as an int, unlike the String ids used by getAudio and cancel.
     */
    public void deleteRefCode(int refCode, ResponseCallback callback) {
        service.deleteRefCode(refCode, callback);
    }

    public void getAudio(String refCodeId, Callback<VoipAudio> callback) {
        service.getAudio(refCodeId, callback);
    }

    /**
     * Stamps the cancel request with the current device time, formatted as an ISO string by
     * DateUtilities just before the call.
     */
    public void cancel(String refCodeId, ResponseCallback callback) {
        Date date = new Date(System.currentTimeMillis());
        String dateString = DateUtilities.getDateTimeAsISOString(date);
        service.cancel(refCodeId, dateString, callback);
    }
}
