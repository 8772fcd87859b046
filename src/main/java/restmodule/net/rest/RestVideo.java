/*
 * Registers videos with the server and runs the heartbeat for a video through three IVideo
 * proxies. create uses the critical UI client, background registration uses the long-operation
 * client, and heartbeats use a dedicated heartbeat client with its own log level. Heartbeat
 * responses are parsed with a local Gson instead of the adapter's converter. Their latency level
 * is then normalised before the listener gets the round-trip time and the parsed Video.
 */
package restmodule.net.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.preferences.SessionPrefs;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import restmodule.ENoAuthSession;
import restmodule.EUserFromOtherTenant;
import restmodule.models.Session;
import restmodule.models.Video;
import restmodule.net.IRestApi;
import restmodule.net.Rest;
import restmodule.net.wrappers.HeartbeatWrapper;
import restmodule.net.wrappers.VideoWrapper;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class RestVideo extends Rest
{
    /**
     * Parses dates with millisecond precision and a numeric zone offset. It skips final, transient
     * and static fields, so only non-final instance fields are read or written.
     */
    private static Gson gson = new GsonBuilder().
            setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ").
            excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).
            create();

    private IRestApi.IVideo service;
    private IRestApi.IVideo serviceBackground;
    private IRestApi.IVideo serviceHeartbeat;

    public RestVideo()
    {
        service = createThreadService(IRestApi.IVideo.class, true, uiHTTPCriticalClient, Rest.LOG_LEVEL);
        serviceBackground = createThreadService(IRestApi.IVideo.class, true, srvHTTPLongOperationClient, Rest.LOG_LEVEL);
        serviceHeartbeat = createThreadService(IRestApi.IVideo.class, true, heartbeatHTTPClient, Rest.LOG_LEVEL_HEARTBEAT);
    }

    public Video create(Video video)
    {
        return service.create(video.getDemonstrationId(), VideoWrapper.create(video));
    }
    /**
     * Checks session and tenant before posting, then blocks on the long-operation client. A
     * coordinate of exactly 0 is sent as null, and the audio values are boxed with
     * Integer.valueOf.
     */
    public Video createVideoObjectBackground(final UploadFiles video) throws ENoAuthSession, EUserFromOtherTenant
    {
        if (!Session.sessionValidation())
        {
            throw new ENoAuthSession();
        }
        if(!Session.userValidation(video.getUser(), SessionPrefs.getSession()))
        {
            throw new EUserFromOtherTenant();
        }
        return serviceBackground.post(video.getVideoRequestID(),
                video.getDemonstrationId(),
                video.getLongitude()==0 ? null : Double.valueOf(video.getLongitude()),
                video.getLatitude()==0 ? null : Double.valueOf(video.getLatitude()),
                video.getVideoBitrate(),
                Integer.valueOf(video.getAudioBitrate()),
                Integer.valueOf(video.getAudioChannels()),
                Integer.valueOf(video.getAudioStatus()),
                video.getFps(),
                video.getHeight(),
                video.getWidth(),
                video.getDuration(),
                video.getFileSize(),
                video.getChecksum(),
                getAppId(),
                getDeviceUUID(),
                video.getFilePath(),
                video.getCreateDateTimeAsISOString());
    }

    public void putHeartbeat(String videoUUID, HeartbeatWrapper videoWrapper, OnHeartbeat listener)
    {
        // The timer spans the whole call, including a failed request, so a time is reported either
        // way.
        long startTime = System.currentTimeMillis();
        Video videoClient = null;
        try
        {
            Response response = serviceHeartbeat.putHeartbeat(videoUUID, videoWrapper);
            //Use Gson instead Retrofit Converter
            String jsonResponse = new String(((TypedByteArray)response.getBody()).getBytes());
            // The anonymous TypeToken subclass captures Video as Gson's target type; the body was
            // cast to TypedByteArray above to reach its raw JSON bytes.
            Type type = new TypeToken<Video>()
            {
            }.getType();
            videoClient = gson.fromJson(jsonResponse, type);
        }catch(RetrofitError error) {
            //Ignore exceptions for heartbeat calls
        }
        // Any RetrofitError leaves videoClient null, and the listener is still called below with
        // that null.
        long endTime = System.currentTimeMillis();
        long time = endTime - startTime;

        if(videoClient!=null)
            if(videoClient.latencyData != null)
            {
                // A level of 0 or a negative quality forces level 3. For example, level 1 with
                // quality -0.5 becomes 3, while level 2 with quality 0.8 stays 2.
                if(videoClient.latencyData.level == 0)
                    videoClient.latencyData.level = 3;

                if(videoClient.latencyData.quality < 0.0)
                    videoClient.latencyData.level = 3;
            }

        listener.heartbeat(time, videoClient);
    }

    /**
     * Receives the elapsed milliseconds and the parsed Video, which is null after a failed
     * request.
     */
    public interface OnHeartbeat
    {
        void heartbeat(long time, Video videoClient);
    }
}
