/*
 * Answers network questions: carrier name, connection type, whether a mobile or Wi-Fi link is up,
 * whether the configured API server answers a ping, whether airplane mode is on, and what bitrate
 * to use on a given host. The ping path shares one lazily built executor, one OkHttp client and
 * one cached request, all static. It reports through a listener called on a pool thread.
 */
package com.zalrotia.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zalrotia.old_streaming_library.helpers.online.quality.Quality;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.net.HttpURLConnection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import restmodule.net.Rest;

public class NetworkUtils {


    private static OkHttpClient sPingClient = new OkHttpClient();
    private static ThreadPoolExecutor sPingThreadPoolExecutor;
    private static Request sPingRequest;

    /**
     * Returns null when the telephony service is unavailable.
     */
    public static String getCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) return manager.getNetworkOperatorName();
        else return null;
    }


    public final static String getNetworkType() {
        return CommonUtils.getConnectionInfo().getmTypeNetwork();
    }



    /**
     * Checks only the mobile and Wi-Fi types; a link on any other transport reports false.
     */
    public static boolean isNetworkConnection(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNet = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNet = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        //checking mobile network
        if (mobileNet != null && mobileNet.isConnected()) {
            return true;
        }
        //checking WIFI
        if (wifiNet != null && wifiNet.isConnected()) {
            return true;
        }
        // if no network is available:
        return false;
    }

    /**
     * Default timeout of 15 seconds, passed as milliseconds.
     */
    public static void isInternetConnection(final OnIsInternetConnectionListener listener) {
        // 15 seconds becomes 15000 ms, applied to the connect, read and write timeouts alike.
        isInternetConnection(listener, (int) TimeUnit.SECONDS.toMillis(15));
    }

    /**
     * Returns at once; the listener is called on a pool thread with true only for a 206 reply, and
     * false for any other status or an exception.
     */
    public static void isInternetConnection(final OnIsInternetConnectionListener listener, final int timeout) {
        getPingThreadPoolExecutor().execute(new Runnable() {
            @Override
            public void run() {
                sPingClient.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
                sPingClient.setReadTimeout(timeout, TimeUnit.MILLISECONDS);
                sPingClient.setWriteTimeout(timeout, TimeUnit.MILLISECONDS);
                Request request = getPingHttpRequest();
                Call call = sPingClient.newCall(request);
                try {
                    Response response = call.execute();
                    int statusCode = response.code();
                    // The ping asks for bytes 0-0, so a server honoring the range answers 206
                    // Partial Content; a full 200 reply still counts as not connected.
                    if (statusCode == HttpURLConnection.HTTP_PARTIAL) listener.onComplete(true);
                    else listener.onComplete(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onComplete(false);
                }
            }
        });
    }

    private static ThreadPoolExecutor getPingThreadPoolExecutor() {
        if (sPingThreadPoolExecutor == null) {
            // One core thread, at most five threads and a five-slot queue: with ten pings pending,
            // an eleventh is rejected and execute throws.
            sPingThreadPoolExecutor = new ThreadPoolExecutor(1, 5, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(5));
        }
        return sPingThreadPoolExecutor;
    }

    private static Request getPingHttpRequest() {
        // Built once, so the server URL read on the first ping is reused even if the configuration
        // changes later; no-cache asks for a fresh response rather than a stored one.
        if (sPingRequest == null) {
            sPingRequest = new Request.Builder()
                    .url(CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server + "/ping.html")
                    .header("Range", "bytes=" + 0 + "-" + 0)
                    .cacheControl(new CacheControl.Builder().noCache().build())
                    .build();
        }
        return sPingRequest;
    }

    public static boolean isAirplaneModeEnabled() {
        // A missing setting defaults to 0, which is read as off.
        return Settings.System.getInt(LvgApplication.getContext().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Example: on a demostream endpoint, 1200000 becomes 800000 while 900000 is kept; on other
     * endpoints the quality's bitrate passes through.
     */
    public static int correctBitrate(Quality quality) {
        // Caps the bitrate for endpoints on this streaming host
        return Rest.getEndPoint().contains("demostream") && quality.getVideoBitrate() >= 1000000 ?
                800000 : quality.getVideoBitrate();
    }

    public interface OnIsInternetConnectionListener {
        void onComplete(boolean isConnected);
    }

}
