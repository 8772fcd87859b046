/*
 * Builds Retrofit services over OkHttp and turns their failures into RestError values for the UI.
 * init() must run first: it caches app and device info, opens the REST_SERVICE preference store
 * and picks the API end point from config or from stored values. updateEndPoint stores a new end
 * point and resets the RestManager service. createThreadService combines a caller-supplied
 * OkHttpClient, a header interceptor chosen by the auth flags and a shared Gson converter.
 * toRestError maps each RetrofitError kind and HTTP status to an error code and message, and
 * directRequest sends plain GET requests outside Retrofit, taking its header map from
 * HTTPHeaderRequest.
 */
package restmodule.net;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.orange_box.storebox.StoreBox;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

import restmodule.ENetworkError;
import restmodule.models.NetMetaData;
import restmodule.models.RestError;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;

public class Rest {
    /**
     * FULL logs the headers and bodies of calls that use this level; the VoIP, heartbeat and
     * uploader levels are NONE, so those calls log nothing through Retrofit.
     */
    public static final RestAdapter.LogLevel LOG_LEVEL = RestAdapter.LogLevel.FULL;
    public static final RestAdapter.LogLevel LOG_LEVEL_VOIP = RestAdapter.LogLevel.NONE;
    public static final RestAdapter.LogLevel LOG_LEVEL_HEARTBEAT = RestAdapter.LogLevel.NONE;
    public static final RestAdapter.LogLevel LOG_LEVEL_UPLOADER = RestAdapter.LogLevel.NONE;

    /**
     * Timeouts in milliseconds; the static block applies each one to the connect, write and read
     * timeouts of its client. For example, 6*1000 is 6 seconds.
     */
    public static final int TIMEOUT_UI_CRITICAL = 6*1000;
    public static final int TIMEOUT_UI_NORMAL = 15*1000;
    public static final int TIMEOUT_HEARTBEAT = 3*1000;
    public static final int TIMEOUT_LONG_OPERATION = 60*1000;

    public static final int HTTP_BAD_REQUEST = 400;
    public static final int HTTP_UNAUTHORIZED = 401;
    public static final int HTTP_FORBIDDEN = 403;
    public static final int HTTP_UNPROCESSABLE_ENTRY= 422;
    public static final int HTTP_UPGRADE_REQUIRED = 426;
    public static final int HTTP_INTERNAL_SERVER_ERROR = 500;

    /** Unparseable error data */
    public static final int HTTP_UNPARSEABLE_ERROR = -1;

    /** Network error, e.g. no internet connection*/
    public static final int NETWORK_ERROR = -2;

    /** Internal error */
    public static final int INTERNAL_ERROR = -3;


    /**
     * Preference store proxy created by init(). updateEndPoint and the end-point getters fail
     * through requireNonNull while it is still null.
     */
    protected static IRestServiceSetting restServiceSetting;

    /**
     * Base URL used by the createThreadService overloads that take no end point; init() and
     * updateEndPoint set it.
     */
    protected static String endPoint;
    protected static String rootEndPoint;

    private static String appName;
    private static String appVersion;
    private static String appID;
    /**
     * Starts as Build.MODEL, so it has a value before init(); init() then overwrites it with the
     * value from CommonUtils.
     */
    private static String deviceModel = Build.MODEL;
    private static String deviceUUID;
    private static String deviceAppUUID;
    private static String deviceType;

    private static final String osName = "Android";
    private static String osVersion;

    /**
     * Parses HTTP error bodies in toRestError. The date pattern reads timestamps with milliseconds
     * and a numeric zone offset, and final, transient and static fields are skipped.
     */
    private static final Gson gson =
            new GsonBuilder()
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();

    private static GsonConverter mGsonConverter;

    protected String getAppName() {
        return appName;
    }
    protected String getAppVersion() {
        return appVersion;
    }
    protected String getAppId() {
        return appID;
    }
    protected String getDeviceModel() {
        return deviceModel;
    }
    protected String getDeviceUUID() {
        return deviceUUID;
    }
    protected String getDeviceAppUUID() { return deviceAppUUID; }

    protected String getDeviceType() {
        return deviceType;
    }

    protected static String getOSName() {
        return osName;
    }

    protected static String getOsVersion() {
        return osVersion;
    }


    /**
     * Must run before the end-point methods. The configured server is the default; stored values
     * apply only under the auth and session rules below.
     */
    public static void init () {
        appID = CommonUtils.getAppId();
        appName = CommonUtils.getAppName();
        appVersion = CommonUtils.getAppInfo().versionName;
        osVersion = CommonUtils.getDeviceOSVersion();
        deviceModel = CommonUtils.getDeviceModel();
        deviceType = CommonUtils.getDeviceType();
        deviceAppUUID = CommonUtils.getDeviceAppUUID();
        deviceUUID = CommonUtils.getDeviceUUID();

        // StoreBox builds an implementation of IRestServiceSetting backed by the REST_SERVICE
        // preference file.
        restServiceSetting= StoreBox.create(LvgApplication.getContext(), IRestServiceSetting.class);
        endPoint = CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server;
        rootEndPoint = CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server;

        // With auth enabled, the stored values replace the configured server. If nothing was
        // stored yet they may be empty; the next step covers that case when a session exists.
        if (CommonSingleton.getInstance().getLvgConf().isAuthEnabled()) {
            endPoint = restServiceSetting.getEndPoint();
            rootEndPoint = restServiceSetting.getRootEndPoint();
        }

        // A logged-in session with no stored end point falls back to the configured server and
        // stores it, so later getEndPoint() calls return that server.
        if (SessionPrefs.isSession() && TextUtils.isEmpty(restServiceSetting.getEndPoint())) {
            endPoint = CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server;
            rootEndPoint = CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server;
            Rest.updateEndPoint(endPoint, rootEndPoint);
        }
    }

    /**
     * Stores both URLs and resets the RestManager service so that services are rebuilt against the
     * new base. Only the endPoint field is updated; the rootEndPoint field keeps its value.
     */
    public static void updateEndPoint(String url, String root) {
        Objects.requireNonNull(restServiceSetting, "Can't update end point, init() must call first ");

        Rest.endPoint = url;
        restServiceSetting.setEndPoint(url);
        restServiceSetting.setRootEndPoint(root);
        RestManager.resetRestService();
    }

    /**
     * Returns the stored value, not the endPoint field. With auth off and nothing stored, this can
     * differ from the base that services use.
     */
    public static String getEndPoint() {
        Objects.requireNonNull(restServiceSetting, "Can't get end point, init() must call first ");
        return restServiceSetting.getEndPoint();
    }

    public static String getRootEndPoint() {
        Objects.requireNonNull(restServiceSetting, "Can't get root end point, init() must call first ");
        return restServiceSetting.getRootEndPoint();
    }

    /**
     * Builds a Retrofit proxy of clazz against endPoint. auth false gives PublicHeaderRequest;
     * auth true gives PrivateWebRTCHeaderRequest when isUseTokenWebRTC is set, otherwise
     * PrivateHeaderRequest. Each call gets its own new interceptor, and the private interceptors
     * read the session again on every request.
     */
    public static <T> T createThreadService(String endPoint, Class<T> clazz, boolean auth, boolean isUseTokenWebRTC, OkHttpClient httpClient, RestAdapter.LogLevel logLevel) {
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(endPoint)
                .setConverter(getGsonConverter());


        // In debuggable builds the test interceptor lets the debug settings replace real responses
        // with a configured error.
        if (CommonSingleton.getDebug().isDebuggable()) {
            httpClient.networkInterceptors().add(NETWORK_TEST_INTERCEPTOR);
        }

        builder.setLogLevel(logLevel)
               .setLog(new Log.RetrofitLog());

        if (auth) {
            if(isUseTokenWebRTC){
                builder.setRequestInterceptor(new HTTPHeaderRequest.PrivateWebRTCHeaderRequest());
            }else{
                builder.setRequestInterceptor(new HTTPHeaderRequest.PrivateHeaderRequest());
            }

        } else {
            builder.setRequestInterceptor(new HTTPHeaderRequest.PublicHeaderRequest());
        }
        if (httpClient != null) {

            // The OkHttpClient's own timeouts and interceptors apply to every call this service
            // makes.
            builder.setClient(new OkClient(httpClient));

            /* The heartbeat client only gets the test interceptor when heartbeat network errors are enabled */
            if (CommonSingleton.getDebug().isDebuggable()) {
                if (httpClient.hashCode() == Rest.heartbeatHTTPClient.hashCode()) {
                    /*Heartbeat*/
                    if (CommonSingleton.getDebug().isEnabledHeartbeatNetworkError())
                        httpClient.networkInterceptors().add(NETWORK_TEST_INTERCEPTOR);
                } else {
                    /* Main and LongOperation */
                    httpClient.networkInterceptors().add(NETWORK_TEST_INTERCEPTOR);
                }
            }
        }
        // The returned proxy performs the HTTP calls declared by the annotated methods of clazz.
        return builder.build().create(clazz);
    }

    /**
     * Uses the current endPoint field and the non-WebRTC header choice.
     */
    public static <T> T createThreadService(Class<T> clazz, boolean auth, OkHttpClient httpClient, RestAdapter.LogLevel logLevel) {
        return createThreadService(endPoint, clazz, auth, false, httpClient, logLevel);
    }

    public static <T> T createThreadService(Class<T> clazz, boolean auth,boolean isUseTokenWebRTC, OkHttpClient httpClient, RestAdapter.LogLevel logLevel) {
        return createThreadService(endPoint, clazz, auth, isUseTokenWebRTC, httpClient, logLevel);
    }

    /**
     * Posts the converted error together with its request metadata as a sticky alert; the overload
     * below posts a plain error alert.
     */
    public static void processUIError(RetrofitError e, NetMetaData netMetaData) {
        RestError restError = toRestError(e);
        EventAlert.stickyError(netMetaData, restError);
    }

    public static void processUIError(RetrofitError e) {
        RestError restError = toRestError(e);
        EventAlert.error(restError);
    }

    /**
     * Created lazily on the first call and then reused by every service built here; it uses the
     * same Gson settings as the gson field.
     */
    public static GsonConverter getGsonConverter() {
        if (mGsonConverter == null) {
            Gson gson =  new GsonBuilder().setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();
            mGsonConverter = new GsonConverter(gson);
        }

        return mGsonConverter;
    }

    /**
     * Converts a failed call into a RestError, or rethrows e for kinds it does not map.
     */
    public static RestError toRestError(RetrofitError e) {
        RestError returnedError = null;
        /* note : RetrofitError.getKind() can throw exeption */
        RetrofitError.Kind retroKind = RetrofitError.Kind.UNEXPECTED;
        // Placeholder: status 520 and no body. If getKind() returns HTTP but getResponse() throws,
        // reading the body fails inside its own try, and the default case below reports code 520.
        retrofit.client.Response response = new retrofit.client.Response("", 520, "", new ArrayList<>(), null);
        try {
            retroKind = e.getKind();
            response = e.getResponse();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("REST.class error", ex.getMessage());
        }
        // If getKind() threw, retroKind stays UNEXPECTED and control reaches the default branch.
        switch (retroKind) {
            case CONVERSION:
                ErrorHandler.getInstance().setError(e, "Conversion error");
                RestError restError = new RestError();
                restError.setError("Internal application error");
                restError.setErrorCode(HTTP_UNPARSEABLE_ERROR);
                returnedError = restError;
                break;
            case HTTP:
                RestError errorModel = null;
                try {
                    // Expects the body to be a TypedByteArray holding JSON. Any other body type, a
                    // null body or malformed JSON is caught and leaves errorModel null, so the
                    // status cases fall back to fixed messages.
                    String eBy = new String(((TypedByteArray) response.getBody()).getBytes());
                    errorModel = gson.fromJson(eBy, RestError.class);
                } catch (Exception formatException) {
                    ErrorHandler.getInstance().setError(formatException, "Fatal error");
                }

                // For 400, 401 and 426, the parsed server error is kept and its code is set. 403
                // and 500 always use fixed messages and are reported to ErrorHandler. 422 is
                // rebuilt from the exception, and any other status gets only its code.
                switch (response.getStatus()) {
                    case HTTP_BAD_REQUEST:
                        if (errorModel != null) {
                            errorModel.setErrorCode(HTTP_BAD_REQUEST);
                            if(errorModel.getErrorDetails()!=null){
                                // The title is copied into an empty message, then cleared when both
                                // match, so the text is shown once.
                                if (TextUtils.isEmpty(errorModel.getErrorDetails().getMessage())) {
                                    errorModel.getErrorDetails().setMessage(errorModel.getErrorDetails().getTitle());
                                }
                                if(errorModel.getErrorDetails().getTitle() != null && errorModel.getErrorDetails().getTitle().equals(errorModel.getErrorDetails().getMessage())){
                                    errorModel.getErrorDetails().setTitle("");
                                }

                            }
                            returnedError = errorModel;
                        } else {
                            restError = new RestError();
                            restError.setError("Request error: bad request");
                            restError.setErrorCode(HTTP_BAD_REQUEST);
                            returnedError = restError;
                        }
                        break;
                    case HTTP_UNAUTHORIZED:
                        if (errorModel != null) {
                            errorModel.setErrorCode(HTTP_UNAUTHORIZED);
                            returnedError = errorModel;
                        } else {
                            restError = new RestError();
                            restError.setError("Authentication error");
                            restError.setErrorCode(HTTP_UNAUTHORIZED);
                            returnedError = restError;
                        }
                        break;
                    case HTTP_FORBIDDEN:
                        restError = new RestError();
                        restError.setError("Forbidden: you don’t have permission to access.");
                        restError.setErrorCode(HTTP_FORBIDDEN);
                        ErrorHandler.getInstance().setError(e, "Request status:" + response.getStatus());
                        returnedError = restError;
                        break;
                    case HTTP_UPGRADE_REQUIRED:
                        if (errorModel != null) {
                            errorModel.setErrorCode(HTTP_UPGRADE_REQUIRED);
                            returnedError = errorModel;
                        } else {
                            restError = new RestError();
                            restError.setError("Upgrade required");
                            restError.setErrorCode(HTTP_UPGRADE_REQUIRED);
                            returnedError = restError;
                        }
                        break;
                    case HTTP_INTERNAL_SERVER_ERROR:
                        restError = new RestError();
                        restError.setError("Internal server error");
                        restError.setErrorCode(HTTP_INTERNAL_SERVER_ERROR);
                        ErrorHandler.getInstance().setError(e, "Request status:" + response.getStatus());
                        returnedError = restError;
                        break;
                    case HTTP_UNPROCESSABLE_ENTRY:
                        // Built again from the exception, ignoring errorModel; the top-level error
                        // text becomes the detail message when that message is not empty.
                        errorModel = RestError.byRetrofit(e);
                        errorModel.setError(!TextUtils.isEmpty(errorModel.getErrorDetails().getMessage())? errorModel.getErrorDetails().getMessage():"Request error: unprocessable entry");
                        errorModel.setErrorCode(HTTP_UNPROCESSABLE_ENTRY);
                        returnedError = errorModel;
                        break;
                    default:
                        restError = new RestError();
                        // Example: a 404 gives a RestError with code 404 and no error text, and
                        // ErrorHandler records "Request status:404".
                        restError.setErrorCode(response.getStatus());
                        ErrorHandler.getInstance().setError(e, "Request status:" + response.getStatus());
                        returnedError = restError;
                        break;
                }

                break;
            case NETWORK:
                // No internet error
                restError = new RestError();
                restError.setError("No internet connection");
                // NETWORK_ERROR (-2) lets callers tell a lost connection apart from HTTP statuses
                // and from parse failures (-1).
                restError.setErrorCode(NETWORK_ERROR);
                returnedError = restError;
                break;
            default:
                // UNEXPECTED, including the case where getKind() threw, rethrows the original
                // RetrofitError to the caller.
                throw e;
        }

        return returnedError;
    }

    /**************************************************************************************
     * OkHttpClient & Timeouts
     **************************************************************************************/

    public static class LoggingInterceptor implements Interceptor {
        /**
         * Logs the URL, connection and headers before the call, then the response headers and the
         * elapsed time. For example, a difference of 12,345,678 ns prints as 12.3ms.
         */
        @Override public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();

            long t1 = System.nanoTime();
            Log.d("RestAPI", String.format("Sending request %s on %s%n%s", request.url(), chain.connection(), request.headers()));

            Response response = chain.proceed(request);

            long t2 = System.nanoTime();

            Log.d("RestAPI", String.format(Locale.US,"Received response for %s in %.1fms%n%s", response.request().url(), (t2 - t1) / 1e6d, response.headers()));

            return response;
        }

        /**
         * Text longer than 4000 chars is logged in slices of 4000. For 9000 chars, i runs over 0,
         * 1 and 2, giving slices [0,4000), [4000,8000) and [8000,9000). Shorter text is logged as
         * one entry.
         */
        public static void showLongString(String txt) {
            if(txt!=null && txt.length()>4000) {
                final int MAX_LOG_SIZE = 4000;
                for (int i = 0; i <= txt.length() / MAX_LOG_SIZE; i++) {
                    int start = i * MAX_LOG_SIZE;
                    int end = (i + 1) * MAX_LOG_SIZE;
                    if (end >= txt.length()) {
                        Log.v("RestAPI", txt.substring(start));
                    } else {
                        Log.v("RestAPI", txt.substring(start, end));
                    }
                }
            } else {
                Log.v("RestAPI", txt);
            }
        }
    }

    /**
     * One shared client for each timeout class. They are static, so any network interceptor that
     * createThreadService adds stays on the client for every later service.
     */
    protected static OkHttpClient uiHTTPCriticalClient = new OkHttpClient();
    protected static OkHttpClient uiHTTPNormalClient = new OkHttpClient();
    protected static OkHttpClient srvHTTPLongOperationClient= new OkHttpClient();
    protected static OkHttpClient heartbeatHTTPClient = new OkHttpClient();

    static {
        uiHTTPCriticalClient.setConnectTimeout(TIMEOUT_UI_CRITICAL, TimeUnit.MILLISECONDS);
        uiHTTPCriticalClient.setWriteTimeout(TIMEOUT_UI_CRITICAL, TimeUnit.MILLISECONDS);
        uiHTTPCriticalClient.setReadTimeout(TIMEOUT_UI_CRITICAL, TimeUnit.MILLISECONDS);

        uiHTTPNormalClient.setConnectTimeout(TIMEOUT_UI_NORMAL, TimeUnit.MILLISECONDS);
        uiHTTPNormalClient.setWriteTimeout(TIMEOUT_UI_NORMAL, TimeUnit.MILLISECONDS);
        uiHTTPNormalClient.setReadTimeout(TIMEOUT_UI_NORMAL, TimeUnit.MILLISECONDS);

        // Long operations get half the connect timeout (30000 ms) but the full 60000 ms for write
        // and read.
        srvHTTPLongOperationClient.setConnectTimeout(TIMEOUT_LONG_OPERATION/2, TimeUnit.MILLISECONDS);
        srvHTTPLongOperationClient.setWriteTimeout(TIMEOUT_LONG_OPERATION, TimeUnit.MILLISECONDS);
        srvHTTPLongOperationClient.setReadTimeout(TIMEOUT_LONG_OPERATION, TimeUnit.MILLISECONDS);

        heartbeatHTTPClient.setConnectTimeout(TIMEOUT_HEARTBEAT, TimeUnit.MILLISECONDS);
        heartbeatHTTPClient.setWriteTimeout(TIMEOUT_HEARTBEAT, TimeUnit.MILLISECONDS);
        heartbeatHTTPClient.setReadTimeout(TIMEOUT_HEARTBEAT, TimeUnit.MILLISECONDS);
    }

    /**
     * Debug network interceptor. The real request is always sent first. When error throwing is on,
     * the response keeps the original content type, but its code, message and body are taken from
     * the debug error setting.
     */
    protected static final Interceptor NETWORK_TEST_INTERCEPTOR = chain -> {
        Request request = chain.request();
        Response originalResponse = chain.proceed(request);
        Response response = originalResponse;

        if (CommonSingleton.getDebug().isDebuggable() && CommonSingleton.getDebug().isThrowError()) {
            response = originalResponse.newBuilder()
                    .code(CommonSingleton.getDebug().getError().getErrorNumber())
                    .body(ResponseBody.create(
                            originalResponse.body().contentType(),
                            CommonSingleton.getDebug().getError().getErrorMessage()))
                    .message(CommonSingleton.getDebug().getError().getErrorMessage())
                    .build();

        }
        return response;
    };

    /**************************************************************************************
     * Store
     **************************************************************************************/
    @FilePreferences("REST_SERVICE")
    @SaveOption(SaveMode.APPLY)
    private interface IRestServiceSetting {
        /**
         * The getter and setter share the END_POINT key, so the value passed to setEndPoint is
         * what getEndPoint returns. APPLY saves the preference asynchronously.
         */
        @KeyByString("END_POINT")
        String getEndPoint();
        @KeyByString("ROOT_END_POINT")
        String getRootEndPoint();
        @KeyByString("END_POINT")
        void setEndPoint(String endPoint);
        @KeyByString("ROOT_END_POINT")
        void setRootEndPoint(String endPoint);
    }

    /**
     * Blocking GET on the calling thread, using a new client with 60 s timeouts. Headers are
     * copied straight from getHeaders(), so intercept() never runs and the per-request session
     * refresh of the private header classes does not happen here. The caller owns the returned
     * Response and its body.
     */
    public static Response directRequest(String url, HTTPHeaderRequest.ExtendHeaderRequest headers) throws IOException {
        OkHttpClient client = new OkHttpClient();
        // Request logging is added only in debug mode, as an application interceptor.
        if(CommonUtils.isDebugMode()) {
            client.interceptors().add(new LoggingInterceptor());
        }
        client.setConnectTimeout(Rest.TIMEOUT_LONG_OPERATION, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(Rest.TIMEOUT_LONG_OPERATION, TimeUnit.MILLISECONDS);
        client.setReadTimeout(Rest.TIMEOUT_LONG_OPERATION, TimeUnit.MILLISECONDS);

        Request.Builder requestBuilder = new Request.Builder();

        Set<Map.Entry<String, String>> entryList = headers.getHeaders().entrySet();
        for ( Map.Entry<String,String> entry : entryList) {
            requestBuilder.addHeader(entry.getKey(),entry.getValue());
        }

        requestBuilder.url(url);
        // Adds Cache-Control: no-cache to the request, so caches must revalidate with the server
        // instead of serving a stored copy.
        requestBuilder.cacheControl(
                new CacheControl.Builder()
                        .noCache()
                        .build()
        );

        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();

        return response;
    }

    /**
     * Callback for the asynchronous directRequest; the submitted task calls success or failure
     * once the request ends.
     */
    public interface OnDirectRequestListener {
        void success(Response response);
        void failure(ENetworkError error);
    }

    /**
     * Sends the same request as the blocking overload, but with 15 s timeouts and as a task passed
     * to CommonSingleton.submit. Only status 200 counts as success, so a 204 or a 304 goes to
     * failure as an httpError. An IOException is reported through failure as a networkError.
     */
    public static void directRequest(String url, HTTPHeaderRequest.ExtendHeaderRequest headers, OnDirectRequestListener directRequestListener) {
        CommonSingleton.submit(() -> {
            OkHttpClient client = new OkHttpClient();
            if(CommonUtils.isDebugMode()) {
                client.interceptors().add(new LoggingInterceptor());
            }
            client.setConnectTimeout(Rest.TIMEOUT_UI_NORMAL, TimeUnit.MILLISECONDS);
            client.setWriteTimeout(Rest.TIMEOUT_UI_NORMAL, TimeUnit.MILLISECONDS);
            client.setReadTimeout(Rest.TIMEOUT_UI_NORMAL, TimeUnit.MILLISECONDS);

            Request.Builder requestBuilder = new Request.Builder();
            Set<Map.Entry<String, String>> entryList = headers.getHeaders().entrySet();
            for ( Map.Entry<String,String> entry : entryList) {
                requestBuilder.addHeader(entry.getKey(),entry.getValue());
            }
            requestBuilder.url(url);
            requestBuilder.cacheControl(
                    new CacheControl.Builder()
                            .noCache()
                            .build()
            );

            Request request = requestBuilder.build();
            try {
                Response response = client.newCall(request).execute();

                if(response.code() == 200) {
                    directRequestListener.success(response);
                } else {
                    directRequestListener.failure(ENetworkError.httpError(url, response));
                }
            } catch (IOException e) {
                directRequestListener.failure(ENetworkError.networkError(url, e));
            }

        });
    }
}
