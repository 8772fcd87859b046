/*
 * Static helpers that gather values for audit entries: network type, carrier name, device IPv4
 * address, session user id, timestamps, and text labels for stream quality and result status. Each
 * reads device or session state at call time and keeps no state of its own.
 */
package com.zalrotia.sdk.log.audit3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import restmodule.models.Session;

public class AuditUtils {
    /**
     * Returns the connection type text from CommonUtils as it is, unlike the no-argument overload,
     * which maps the type to WIFI, CELLULAR or NONE.
     */
    public static String getNetworkType(Context context) {
        return CommonUtils.getConnectionInfo().getmTypeNetwork();
    }

    /**
     * Null when no telephony service is available.
     */
    public static String getCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getNetworkOperatorName();
        }
        return null;
    }

    /**
     * Returns the first non-loopback IPv4 address found while walking the interfaces in
     * enumeration order. IPv6 addresses are skipped, and null comes back when none is found or
     * listing the interfaces fails.
     */
    public static String getIpAddress() {
        String ipaddress = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                        ipaddress = ip.getHostAddress();
                        return ipaddress;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null when no session is stored.
     */
    public static Integer getUserId() {
        Session session = SessionPrefs.getSession();
        if (session != null) {
            return session.getId();
        }

        return null;
    }

    public static String getCreatedAtLocal() {
        Calendar calendar = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Same pattern as getCreatedAtLocal but in GMT, with no zone suffix; e.g. 14:05 local time at
     * UTC+2 gives T14:05:00 there and T12:05:00 here.
     */
    public static String getCreatedAt() {
        Calendar calendar = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Any type other than Wi-Fi or mobile, such as Ethernet, reports NONE.
     */
    public static String getNetworkType() {
        if (CommonSingleton.getNetworkInfo().getNetworkType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        } else if (CommonSingleton.getNetworkInfo().getNetworkType() == ConnectivityManager.TYPE_MOBILE) {
            return "CELLULAR";
        } else {
            return "NONE";
        }
    }

    /**
     * Any mode other than MD or HD, including null, maps to LD.
     */
    public static String getType(StreamQualityMode streamQualityMode) {
        if (streamQualityMode == StreamQualityMode.MD_MODE) {
            return "MD";
        } else if (streamQualityMode == StreamQualityMode.HD_MODE) {
            return "HD";
        }
        return "LD";
    }

    public static String getStatus(boolean isSuccess) {
        if (isSuccess) {
            return "success";
        }

        return "error";
    }
}
