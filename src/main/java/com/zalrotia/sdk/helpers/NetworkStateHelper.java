/*
 * Refreshes the shared network description held by CommonSingleton from the Android connectivity,
 * Wi-Fi and telephony services. updateNetworkState first resets the fields to defaults. It then
 * fills in Wi-Fi details or a cellular provider name, depending on the active network type. It
 * broadcasts a connection-state action when the active network is not both available and
 * connected. The carrier name comes from the default data subscription, found through the public
 * API on Nougat and later and otherwise through reflection.
 */
package com.zalrotia.sdk.helpers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.beans.ConnectionInfo;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NetworkStateHelper {
    private static String TAG = NetworkStateHelper.class.getSimpleName();

    public static void updateNetworkState() {
        ConnectionInfo info = CommonUtils.getConnectionInfo();
        // This current-type value comes from CommonUtils, apart from the network type set below,
        // and is written before the try, so a later failure does not undo it.
        CommonSingleton.getNetworkInfo().setCurrentNetworkType(info.getmTypeNetwork());

        try {
            Context context = LvgApplication.getContext().getApplicationContext();
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Defaults are written before the network is inspected, so a missing, disconnected or
            // unrecognised network leaves these placeholders and not data from an earlier update.
            CommonSingleton.getNetworkInfo().setNetworkType(8);
            CommonSingleton.getNetworkInfo().setWiFiSSID("");
            CommonSingleton.getNetworkInfo().setWiFiSSIDName("");
            CommonSingleton.getNetworkInfo().setMacAddress("N/A");
            CommonSingleton.getNetworkInfo().setAvailableBandwidth(0);

            CommonSingleton.getNetworkInfo().setCellularProvider("");

            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {

                    // The broadcast fires only for an active network that is not both available
                    // and connected; with no active network at all, networkInfo is null and
                    // nothing is sent.
                    if (!(networkInfo.isAvailable() && networkInfo.isConnected())) {
                        Intent networkStateIntent = new Intent();
                        networkStateIntent.setAction("com.zalrotia.CONNECTION_STATE_CHANGED");
                        context.sendBroadcast(networkStateIntent);
                    }

                    // The Wi-Fi and mobile branches exclude each other by type; any other type
                    // keeps the defaults set above.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager != null) {
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            if (wifiInfo != null) {
                                // getSSID may return the name wrapped in double quotes; it is
                                // stored unchanged in both the SSID and SSID-name fields.
                                String ssid_name = wifiInfo.getSSID();
                                CommonSingleton.getNetworkInfo().getNetworkType();
                                ssid_name.equalsIgnoreCase(CommonSingleton.getNetworkInfo().getWiFiSSIDName());


                                CommonSingleton.getNetworkInfo().setNetworkType(ConnectivityManager.TYPE_WIFI);
                                CommonSingleton.getNetworkInfo().setWiFiSSID(ssid_name);
                                CommonSingleton.getNetworkInfo().setWiFiSSIDName(ssid_name);
                                CommonSingleton.getNetworkInfo().setMacAddress(wifiInfo.getMacAddress());
                                // getLinkSpeed reports megabits per second, and that figure
                                // becomes the available bandwidth.
                                CommonSingleton.getNetworkInfo().setAvailableBandwidth(wifiInfo.getLinkSpeed());
                                String debugMsg = "Network type: WiFi";
                                Log.v(TAG, debugMsg);
                                debugMsg = "WiFi SSID Name: " + CommonSingleton.getNetworkInfo().getWiFiSSIDName();
                                Log.v(TAG, debugMsg);
                                debugMsg = "WiFi SSID Id: " + CommonSingleton.getNetworkInfo().getWiFiSSID();
                                Log.v(TAG, debugMsg);
                                debugMsg = "WiFi Speed: " + CommonSingleton.getNetworkInfo().getAvailableBandwidth();
                                Log.v(TAG, debugMsg);
                            }
                        }
                    }

                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) { // mobile
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null) {
                            String type = "";

                            // CDMA phones get a prefix, so a carrier named X is stored as "CDMA:
                            // X".
                            int nType = tm.getPhoneType();
                            if (nType == TelephonyManager.PHONE_TYPE_CDMA)
                                type = "CDMA: ";

                            String carrierName = null;
                            // SubscriptionManager needs API 22; below that, or when no carrier
                            // name is found, TelephonyManager's operator name is used.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                                carrierName = getCarrierName(context);

                            String name = carrierName == null ? type + tm.getNetworkOperatorName() : type + carrierName;

                            CommonSingleton.getNetworkInfo().getNetworkType();
                            name.equalsIgnoreCase(CommonSingleton.getNetworkInfo().getCellularProvider());

                            CommonSingleton.getNetworkInfo().setCellularProvider(name);
                            CommonSingleton.getNetworkInfo().setNetworkType(ConnectivityManager.TYPE_MOBILE);

                            String debugMsg = "Network type: Mobile";
                            Log.v(TAG, debugMsg);
                            debugMsg = "Provider: " + CommonSingleton.getNetworkInfo().getCellularProvider();
                            Log.v(TAG, debugMsg);
                        }
                    }
                }

            }
        } catch (Exception e) {

            // Any exception in the lookup, such as a denied permission while reading Wi-Fi or
            // phone details, is logged and reported, and fields already written keep their new
            // values.
            String debugMsg = "Network type: error";
            Log.e(TAG, debugMsg);
            ErrorHandler.getInstance().setError(e, debugMsg);
            e.printStackTrace();
        }
    }

    /**
     * Returns the default data subscription id, or INVALID_SUBSCRIPTION_ID when none can be found.
     */
    static int getDefaultDataSubscriptionId(SubscriptionManager subscriptionManager) {
        // >Nougat is a piece of cake
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and later the static getter is tried first; an invalid result falls
            // through to the reflective lookup.
            int id = SubscriptionManager.getDefaultDataSubscriptionId();

            if (id != SubscriptionManager.INVALID_SUBSCRIPTION_ID)
                return id;
        }

        try {
            // Looks up a method named getDefaultDataSubId on the runtime class; each reflective
            // failure is printed and control moves on to the invalid-id return.
            Class SubscriptionManagerClass = Class.forName(subscriptionManager.getClass().getName());

            try {
                Method getId = SubscriptionManagerClass.getMethod("getDefaultDataSubId");
                try {
                    int id = (Integer) getId.invoke(subscriptionManager);
                    return id;
                } catch (IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // returns -1 if it's unknown or there was an exception
        return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    }

    public static String getCarrierName(Context context) {

        SubscriptionManager subscriptionManager = (SubscriptionManager)
                context.getApplicationContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

        int defaultId = getDefaultDataSubscriptionId(subscriptionManager);

        // The subscription is read only when READ_PHONE_STATE is granted; without it, or with no
        // active subscription, null is returned and the caller uses the operator name.
        if (defaultId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            boolean takePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            SubscriptionInfo subscriptionInfo = takePermission ? subscriptionManager.getActiveSubscriptionInfo(defaultId) : null;

            if (subscriptionInfo != null)
                return subscriptionInfo.getCarrierName().toString();
        }

        return null;
    }
}
