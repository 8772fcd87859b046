/*
 * Creates and controls WebRTC sessions, video publishing and remote activation through IWEbRTC.
 * Two proxies are built with identical arguments on the critical UI client, including the extra
 * createThreadService flag. Remote activation uses the second proxy and every other call uses the
 * first.
 */
package restmodule.net.rest;

import restmodule.models.webrtc.WebRTCPublishing;
import restmodule.models.webrtc.WebRTCSessionRequest;
import restmodule.models.webrtc.WebRTCSessionResponse;
import restmodule.models.webrtc.WebRTCTokBox;
import restmodule.models.webrtc.remote.RemoteActivationRequest;
import restmodule.models.webrtc.remote.RemoteActivationResponse;
import restmodule.models.webrtc.remote.RemoteActivationStateResponse;
import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.Callback;
import retrofit.ResponseCallback;

public class RestWebRTC extends Rest
{
    private IRestApi.IWEbRTC service;
    private IRestApi.IWEbRTC remote;

    public RestWebRTC()
    {
        service = createThreadService(IRestApi.IWEbRTC.class, true, true, uiHTTPCriticalClient, Rest.LOG_LEVEL);
        remote = createThreadService(IRestApi.IWEbRTC.class, true, true, uiHTTPCriticalClient, Rest.LOG_LEVEL);
    }

    public WebRTCSessionResponse getSession(WebRTCSessionRequest request)
    {
        return service.getSession(request);
    }

    public void createWebRTCSession(WebRTCSessionRequest request, Callback<WebRTCSessionResponse> callback)
    {
        service.createSession(request, callback);
    }

    /**
     * Blocking; returns the activation state taken from the response, or null when the call yields
     * no response.
     */
    public RemoteActivationStateResponse putRemoteActivation(RemoteActivationRequest request)
    {
        RemoteActivationResponse response = remote.remoteActivation(request);
        return response != null ? response.getRemoteActivation().getState() : null;
    }

    public void startVideoPublishing(WebRTCPublishing.Request request, Callback<WebRTCPublishing.Response> callback)
    {
        service.startVideoPublishing(request, callback);
    }

    /**
     * Always sends the reason stopped_by_client with the session id.
     */
    public void stopVideo(int sessionId, ResponseCallback callback)
    {
        service.stopVideo(sessionId, "stopped_by_client", callback);
    }

    public void precallTest(Callback<WebRTCTokBox> callback)
    {
        service.precallTest(callback);
    }
}
