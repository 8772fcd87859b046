/*
 * Static helpers for an Android app that read device, package, network and display facts through
 * the global context from LvgApplication, and turn them into strings, flags or small value
 * objects. The network helpers sort the active connection into a ConnectionInfo. As a side effect,
 * they push bandwidth and cellular type into the shared CommonSingleton network info. Two static
 * fields cache results for the life of the process: the device id built by getDeviceUUID and the
 * PackageInfo read by getAppInfo. Most methods call LvgApplication.getContext() without a null
 * check, so they expect it to be set; isDebugMode and the version getters are the ones that handle
 * a null context.
 */
package com.zalrotia.sdk.utils;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.common.base.MoreObjects;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.beans.ConnectionInfo;
import com.zalrotia.sdk.beans.ConnectionInfo.QualityConnectionStreamType;
import com.zalrotia.sdk.enums.ConnectionInfoEnum;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.jaredrummler.android.device.DeviceName;
import com.zalrotia.sdk2.BuildConfigHelper;
import com.zalrotia.sdk2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import restmodule.models.ValidApi;

public class CommonUtils {
    /**
     * Used both as the SharedPreferences file name and as the key inside it for the stored random
     * id on API 29 and above.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    public static String TAG = CommonUtils.class.getName();
    /**
     * Id cached by getDeviceUUID; once set it is returned without being rebuilt, so later
     * permission or SIM changes have no effect until the process restarts.
     */
    private static String uniqueID = null;
    /**
     * Filled by getAppInfo on its first successful lookup; getVersionName and getVersionCode do
     * not read it and query the package manager on each call.
     */
    private static PackageInfo packageInfo;
    /**
     * Used through matches(), so the whole string must fit: 1 to 256 local characters from
     * letters, digits and + . _ % -, then @, then a label of 2 to 65 characters starting with a
     * letter or digit, then one or more dot-led labels of 2 to 26 characters. A one-letter label
     * such as b in b.com therefore fails.
     */
    private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{1,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{1,25}" +
                    ")+"
    );
    /**
     * Optional +, at least one digit, then nine or more word characters (letters, digits or
     * underscore), so at least ten characters after the +; ten digits match, nine fail.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile(
            "^\\+?[\\d]+\\w{9,}$"
    );

    /**
     * Package name whose presence isGooglePhotosInstalled checks.
     */
    public static final String GOOGLE_PHOTOS_PACKAGE_NAME = "com.google.android.apps.photos";

    // Listener that consumes every touch event
    public static View.OnTouchListener getDummyTouchListener() {
        return (View v, MotionEvent event) -> true;
    }

    public static boolean isDebugMode() {
        Context context = LvgApplication.getContext();
        // A null context gives false; otherwise the result is the FLAG_DEBUGGABLE bit of the
        // installed app's info.
        if (context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            return true;
        else return false;
    }

    public static boolean isGooglePhotosInstalled() {
        PackageManager pm = LvgApplication.getContext()
                .getPackageManager();
        try {
            // The result rests on whether the lookup throws NameNotFoundException; that case falls
            // through to false.
            PackageInfo info = pm.getPackageInfo(GOOGLE_PHOTOS_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            //App not found
        }
        return false;
    }

    public static void measureView(View v, int width) {
        // A width of 0 measures unconstrained so the view takes its natural width; any other value
        // forces exactly that many pixels. Height is always unconstrained.
        final int widthSpec = width == 0 ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED) : View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, heightSpec);
        // Laying out at the origin with the measured size makes getWidth and getHeight return
        // those values even for a view not attached to a window.
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    public static String getUserAgent() {
        String userAgentString = "Android";

        try {
            // Form is "<long app name>/<version> (<model>; Android <release>; <VM name> <VM
            // version>;)", built from getVersionName, getDeviceModel and getDeviceOSVersion.
            userAgentString = LvgApplication.toString(R.string.app_name_long) + "/" + CommonUtils.getVersionName()
                    + " (" + CommonUtils.getDeviceModel()
                    + "; Android " + CommonUtils.getDeviceOSVersion()
                    + "; " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version") + ";)";

            // If this filter throws, the built but unfiltered string is returned; if building
            // throws earlier, the fallback "Android" is.
            userAgentString = TextFormatterUtils.removeSpecialCharacters(userAgentString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userAgentString;
    }

    public static boolean isCalling(Context mContext) {
        boolean isCalling = false;

        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        int callState = telephonyManager.getCallState();

        // Any state but idle, that is ringing or off-hook, counts as a call.
        if (callState != TelephonyManager.CALL_STATE_IDLE) {
            isCalling = true;
        }

        return isCalling;
    }

    public static Screen getRealScreenSize(AppCompatActivity appCompatActivity) {
        Display realScreenDisplay = appCompatActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        realScreenDisplay.getSize(size);
        return new Screen(size.x, size.y);
    }

    public static boolean isPermissionGranted(String permission) {
        // Only the DENIED result counts as refusal; the log names the permission that sent a
        // network or id helper into its fallback path.
        if (ContextCompat.checkSelfPermission(LvgApplication.getContext(), permission) == PackageManager.PERMISSION_DENIED) {
            Log.e(TAG, "isPermissionGranted() return false for " + permission);
            return false;
        }
        return true;
    }

    public static String getAppName() {
        // labelRes is the string resource id of the manifest label, so this works only when the
        // label is a resource reference.
        int stringId = LvgApplication.getContext().getApplicationInfo().labelRes;
        return LvgApplication.getContext().getString(stringId);
    }

    public static String getAppId() {
        return LvgApplication.getContext().getApplicationInfo().packageName;
    }

    public static boolean isOpenDialog(Dialog dialog) {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    public static String getOrientation() {
        int orientation = LvgApplication.getContext().getResources().getConfiguration().orientation;
        // ORIENTATION_SQUARE and any other value reach the default and also give "undefined".
        switch (orientation) {
            case Configuration.ORIENTATION_UNDEFINED:
                return "undefined";

            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";

            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";

            default:
                return "undefined";
        }
    }

    public static String getAndroidUid() {
        final ContentResolver contentResolver = LvgApplication.getContext().getContentResolver();
        if (contentResolver != null) {
            String androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                // The id is returned upper-cased; the fixed fallback text below is returned when
                // the resolver or the id is null.
                return androidId.toUpperCase();
            }
        }
        return "AndroidUidDoesNotExist";
    }

    public static String getDeviceModel() {
        // Default is "MODEL (BRAND)"; when DeviceName's name differs from MODEL it becomes "name
        // (MODEL)", so MODEL X1 with name Phone One gives "Phone One (X1)". Any exception keeps
        // the default.
        String deviceModel = android.os.Build.MODEL + " (" + android.os.Build.BRAND + ")";
        try {
            if (!android.os.Build.MODEL.equals(DeviceName.getDeviceName()))
                deviceModel = DeviceName.getDeviceName() + " (" + android.os.Build.MODEL + ")";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceModel;
    }

    public static String getDeviceOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static boolean isHasInternetConnection() {
        Context context = LvgApplication.getContext();
        // Without ACCESS_NETWORK_STATE the state can't be read, so a missing permission reads as
        // no connection.
        if (!isPermissionGranted(Manifest.permission.ACCESS_NETWORK_STATE)) {
            return false;
        }
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network still connecting counts as connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Fills speed, unit and type for a Wi-Fi link; it leaves connectionInfo untouched when
     * ACCESS_WIFI_STATE is missing or the Wi-Fi service is null.
     */
    private static void getWifiConnectionQuality(ConnectionInfo connectionInfo) {

        Context context = LvgApplication.getContext();
        if (!isPermissionGranted(Manifest.permission.ACCESS_WIFI_STATE)) {
            return;
        }
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null) {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null) {
                // WifiInfo reports link speed in Mbps, hence the fixed unit. Only this branch
                // updates the singleton, so a null WifiInfo leaves the earlier bandwidth there.
                CommonSingleton.getNetworkInfo().setAvailableBandwidth(wifiInfo.getLinkSpeed());
                connectionInfo.setmSpeedConnection(wifiInfo.getLinkSpeed());
                connectionInfo.setmSpeedUnitsConnection("Mbps");
                connectionInfo.setmTypeNetwork("WiFi");

            } else {
                connectionInfo.setmSpeedConnection(0);
                connectionInfo.setmSpeedUnitsConnection("Mbps");
                connectionInfo.setmTypeNetwork("WiFi");
            }
        }
    }

    /**
     * Maps a TelephonyManager subtype to a nominal speed, a name and a stream tier, then writes
     * them to connectionInfo and the shared network info. LTE gives 10 Mbps and HD, EVDO_0 gives
     * 400 Kbps and ONLY_SNAPSHOTS, and an unlisted subtype keeps speed 0, Kbps, the unknown name
     * and SD.
     */
    private static void getTelephonyConnectionQuality(ConnectionInfo connectionInfo, int networkType) {
        int speed = 0;
        String speedSize = "Kbps";
        String cellularType = "CELLULAR_UNKNOWN_NETWORK_TYPE";

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                speed = 50;
                cellularType = "1xRTT";
                connectionInfo.setmQualityType(QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                speed = 14;
                cellularType = "CDMA";
                connectionInfo.setmQualityType(QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                speed = 50;
                cellularType = "EDGE";
                connectionInfo.setmQualityType(QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                speed = 400;
                cellularType = "EDVO_0";
                connectionInfo.setmQualityType(QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                speed = 600;
                cellularType = "EDVO_A";
                connectionInfo.setmQualityType(QualityConnectionStreamType.SD);
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                speed = 100;
                cellularType = "GPRS";
                connectionInfo.setmQualityType(QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                speed = 2;
                cellularType = "HSDPA";
                connectionInfo.setmQualityType(QualityConnectionStreamType.HD);
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                speed = 1;
                cellularType = "HSUPA";
                connectionInfo.setmQualityType(QualityConnectionStreamType.HD);
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                speed = 700;
                cellularType = "HSPA";
                connectionInfo.setmQualityType(QualityConnectionStreamType.SD);
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                speed = 25;
                cellularType = "IDEN";
                connectionInfo.setmQualityType(QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                speed = 5;
                cellularType = "EVDO_B";
                connectionInfo.setmQualityType(QualityConnectionStreamType.HD);
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                speed = 10;
                cellularType = "LTE";
                connectionInfo.setmQualityType(QualityConnectionStreamType.HD);
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                speed = 1;
                cellularType = "EHRPD";
                connectionInfo.setmQualityType(QualityConnectionStreamType.SD);
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                speed = 10;
                cellularType = "HSPAP";
                connectionInfo.setmQualityType(QualityConnectionStreamType.HD);
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                speed = 400;
                cellularType = "UMTS";
                connectionInfo.setmQualityType(QualityConnectionStreamType.SD);
                break;
            // Unknown
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                // UNKNOWN differs from unlisted subtypes only in tier: ONLY_SNAPSHOTS here, SD in
                // the default; both keep speed 0.
                connectionInfo.setmQualityType(QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;
            default:
                connectionInfo.setmQualityType(QualityConnectionStreamType.SD);
                break;
        }
        // Speeds from 1 to 10 are given in Mbps, larger ones in Kbps
        if (speed >= 1 && speed <= 10) {
            speedSize = "Mbps";
        }

        Log.v("MOBILE SPEED", Integer.toString(speed) + " " + speedSize);
        connectionInfo.setmSpeedConnection(speed);
        connectionInfo.setmSpeedUnitsConnection(speedSize);
        connectionInfo.setmTelephonyTypeNetwork(networkType);
        connectionInfo.setmTypeNetwork(cellularType);
        // The singleton gets the bare number, as the unit lives only in connectionInfo, so its
        // readers see 10 for LTE and 400 for UMTS.
        CommonSingleton.getNetworkInfo().setAvailableBandwidth(speed);
        CommonSingleton.getNetworkInfo().setCellularType(cellularType);
    }

    public static ConnectionInfo getConnectionInfo() {

        Context context = LvgApplication.getContext();
        // A fresh ConnectionInfo per call; with the permission missing or no active network it
        // comes back with its default values.
        ConnectionInfo connectionInfo = new ConnectionInfo();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!isPermissionGranted(Manifest.permission.ACCESS_NETWORK_STATE)) {
            return connectionInfo;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            // Wi-Fi is tagged HD after the helper runs, whatever the link speed; mobile takes its
            // tier from the subtype; any other type leaves type and tier at their defaults.
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                CommonUtils.getWifiConnectionQuality(connectionInfo);
                connectionInfo.setmQualityType(QualityConnectionStreamType.HD);
                connectionInfo.setmTypeConnection(ConnectionInfoEnum.WI_FI_CONNECTION);
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                CommonUtils.getTelephonyConnectionQuality(connectionInfo, activeNetworkInfo.getSubtype());
                connectionInfo.setmTypeConnection(ConnectionInfoEnum.TELEPHONY_CONNECTION);
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // The operator name may be empty when the device is not registered on a network.
                String carrierName = manager.getNetworkOperatorName();
                connectionInfo.setmCellularProvider(carrierName);
            }
        }

        return connectionInfo;
    }

    public static String getShareUrl(String roomId) {
        // Appends to the configured API server base, so server S and room 42 give S/share/42;
        // roomId is not encoded.
        return CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server + "/share/" + roomId;
    }

    public static boolean isCheckValidEmail(String email) {
        // Pattern.matcher throws on null, so callers must pass a non-null string.
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    public static boolean isCheckPhoneNumber(String phoneNumber) {
        return PHONE_PATTERN.matcher(phoneNumber).matches();
    }

    public static boolean isCheckEmailOrPhoneNumber(String value) {
        // Email is tried first, phone only when that fails.
        return isCheckValidEmail(value) || isCheckPhoneNumber(value);
    }

    /**
     * Below API 29, the id is an upper-case UUID built from telephony and settings ids. From API
     * 29 on, it is a random UUID stored in preferences. Both are cached in uniqueID. Without
     * READ_PHONE_STATE it returns an empty string on every API level.
     */
    public static String getDeviceUUID() {
        Context context = LvgApplication.getContext();
        if (!isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        try {
            if (android.os.Build.VERSION.SDK_INT < 29) {
                if (uniqueID == null) {
                    TelephonyManager telephonyManager = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    //noinspection deprecation
                    final String tmDevice, androidId, tmSerial;
                    // Prefixing "" turns a null id into the text "null", so hashCode never meets
                    // null.
                    tmDevice = "" + telephonyManager.getDeviceId();
                    tmSerial = "" + telephonyManager.getSimSerialNumber();
                    androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID);

                    final long m8 = androidId.hashCode();
                    // The high 64 bits of the UUID come from the ANDROID_ID hash; the low 64 bits
                    // combine the device id hash, shifted into the upper half, with the SIM serial
                    // hash.
                    final long m32 = ((long) tmDevice.hashCode()) << 32;
                    final long m64 = tmSerial.hashCode();
                    final UUID deviceUuid = new UUID(m8, m32 | m64);
                    // Upper-cased here; the other branch keeps the lower case that UUID.toString
                    // produces.
                    uniqueID = deviceUuid.toString().toUpperCase();
                }
            } else {
                if (uniqueID == null) {
                    // Kept in private preferences, so the value stays the same across launches
                    // until app data is cleared.
                    SharedPreferences sharedPrefs = context.getSharedPreferences(
                            PREF_UNIQUE_ID, Context.MODE_PRIVATE);
                    uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);

                    if (uniqueID == null) {
                        uniqueID = UUID.randomUUID().toString();
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString(PREF_UNIQUE_ID, uniqueID);
                        // commit writes synchronously, so the id is stored before it is returned.
                        editor.commit();
                    }
                }
            }

            return uniqueID;

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Log.e(TAG, "see printStackTrace below: ");
            e.printStackTrace();
            // Any failure returns a new random UUID that is not cached, so repeated failures give
            // a different id each call.
            return UUID.randomUUID().toString();
        }
    }

    public static String getDeviceAppUUID() {
        // Same value as getAndroidUid: the upper-cased ANDROID_ID or its fallback text.
        return getAndroidUid();
    }

    public static boolean isValidApiVersion(List<ValidApi> validApis) {
        boolean isValid = false;
        // Scans the whole list and returns true if any version equals "v1"; an empty list gives
        // false, and a null version is fine since the literal is the receiver.
        for (ValidApi validApi : validApis) {
            if ("v1".equals(validApi.getVersion())) {
                isValid = true;
            }
        }
        return isValid;
    }

    public static int getAndroidAPILevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Snapshot of package name and version; with no PackageInfo it uses the given name, "none,
     * can't get" and version code 1.
     */
    public static class AppInfo {
        public final String packageName;
        public final String versionName;
        public final int versionCode;
        public final PackageInfo packageInfo;

        public AppInfo(String packageNameP, PackageInfo packageInfoP) {
            if (packageInfoP == null) {
                packageName = packageNameP;
                versionName = "none, can't get";
                versionCode = 1;
                packageInfo = null;
            } else {
                packageInfo = packageInfoP;
                packageName = packageInfo.packageName;
                versionName = packageInfo.versionName;
                versionCode = packageInfo.versionCode;
            }
        }
    }

    public static AppInfo getAppInfo() {
        Context context = LvgApplication.getContext();
        final String packageName = context.getPackageName();
        if (packageInfo != null) {
            // A cache hit wraps the stored PackageInfo without asking the package manager.
            return new AppInfo(packageName, packageInfo);
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo appPackageInfo = packageManager.getPackageInfo(packageName, 0);
            packageInfo = appPackageInfo;
            return new AppInfo(packageName, appPackageInfo);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is not cached, so the next call tries again.
            return new AppInfo(packageName, null);
        }
    }

    public static File getSystemLogFile() throws IOException {
        // With -d, logcat prints its current buffer and exits, which lets the read loop end; the
        // text goes to log.txt in the files directory, replacing any earlier copy.
        Process process = Runtime.getRuntime().exec("logcat -d");
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

        StringBuilder log = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            // readLine strips line terminators, so "\n" restores them.
            log.append(line);
            log.append("\n");
        }

        File file = new File(LvgApplication.getContext().getFilesDir(), "log.txt");
        FileOutputStream fos = new FileOutputStream(file);
        OutputStreamWriter out = new OutputStreamWriter(fos);
        out.write(log.toString());
        out.close();
        return file;
    }

    public static List<File> getCustomLogFiles() {
        String customLogDirectoryName = FileUtils.getCustomLogsPath();
        File customLogDirectory = new File(customLogDirectoryName);

        // listFiles gives null for a non-directory or an I/O error, so null and empty both map to
        // a new empty list.
        if (customLogDirectory.exists() && customLogDirectory.listFiles() != null && customLogDirectory.listFiles().length != 0) {
            return new ArrayList<>(Arrays.asList(customLogDirectory.listFiles()));
        }
        return new ArrayList<>();
    }

    public static String getHumanReadablePermissionName(String permissionId) {
        // Only checks that the text appears somewhere in the id; otherwise
        // IllegalArgumentException.
        if (!permissionId.contains("android.permission.")) {
            throw new IllegalArgumentException("Permission code must contains 'android.permission.'");
        }

        Context context = LvgApplication.getContext();
        PackageManager packageManager = context.getPackageManager();

        PermissionInfo permissionInfo = null;
        try {
            permissionInfo = packageManager.getPermissionInfo(permissionId, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Returns the system's localized label, such as the readable name for
        // android.permission.CAMERA, or the raw id when the lookup failed.
        return permissionInfo != null ? permissionInfo.loadLabel(packageManager).toString() : permissionId;
    }

    public static ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) LvgApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // A new MemoryInfo is filled each call, giving a snapshot at call time.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        return memoryInfo;
    }

    public static int parseInt(String value, int defaultValue) {
        try {
            // parseInt throws NumberFormatException for null as well, so parseInt(null, 5) gives
            // 5, "42" gives 42 and "4x" gives the default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean compareURIAuthority(String url1, String url2) {
        // Empty or null on either side gives false. Authorities compare case-insensitively and
        // include user info and port, so Host:80 equals host:80 but not host. Text that Uri parses
        // without an authority also gives false.
        if (TextUtils.isEmpty(url1)) {
            return false;
        }
        if (TextUtils.isEmpty(url2)) {
            return false;
        }
        Uri firstUri = Uri.parse(url1);
        Uri secondUri = Uri.parse(url2);

        String firstAuthority = firstUri.getAuthority();
        return firstAuthority != null && firstAuthority.equalsIgnoreCase(secondUri.getAuthority());
    }

    public static String getURIAuthority(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);

        // Null when the parsed text has no authority part.
        return uri.getAuthority();
    }

    public static int dpToPx(int dp) {
        // Uses system display metrics and truncates: at density 1.5, 3 dp gives 4 px (4.5 cut),
        // and at density 2, 10 dp gives 20 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        // Inverse of dpToPx with the same truncation: at density 1.5, 5 px gives 3 dp, so a round
        // trip can lose a unit.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Animates height and width together over one duration; sizes are given in dp and converted
     * before the animators start. The view must already have LayoutParams, because each frame
     * edits and reassigns them.
     */
    public static void resizeWithAnimation(final View view, int dpStartHeight, int dpEndHeight, int dpStartWidth, int dpEndWidth, int duration) {
        ValueAnimator va = ValueAnimator.ofInt(dpToPx(dpStartHeight), dpToPx(dpEndHeight));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                // Reassigning the params requests a new layout; editing the object alone would
                // not.
                view.setLayoutParams(layoutParams);
            }
        });
        va.setDuration(duration);
        ValueAnimator vaWidth = ValueAnimator.ofInt(dpToPx(dpStartWidth), dpToPx(dpEndWidth));
        vaWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = value;
                view.setLayoutParams(layoutParams);
            }
        });
        vaWidth.setDuration(duration);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(va, vaWidth);
        set.start();
    }

    /**
     * Turns a dimension resource into pixels without the user's font scale. Its pixel size is
     * divided by scaledDensity to give sp, and that value is converted with density as if it were
     * dp. 14sp at density 2 and font scale 1.3 gives 36 px, then 13 after truncation, then 26 px.
     */
    public static int pxNotScaledByDimension(int dimension) {
        Context context = LvgApplication.getContext();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int currentPixelSize = context.getResources().getDimensionPixelSize(dimension);

        int px = dpToPx((int) (currentPixelSize / displayMetrics.scaledDensity));

        return px;
    }

    public static void setTextNormalSize(TextView textView, int currentSizeDimension) {
        // Passing pixels keeps TextView from applying font scaling again.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pxNotScaledByDimension(currentSizeDimension));
    }

    public static String getVersionName() {
        Context context = LvgApplication.getContext();
        String versionName = BuildConfigHelper.VERSION_NAME;
        // With no context the build-time constant is returned.
        if (context == null) return versionName;

        PackageInfo pInfo = new PackageInfo();
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // After a failed lookup the empty PackageInfo has a null versionName, so firstNonNull
        // falls back to the build constant.
        versionName = MoreObjects.firstNonNull(pInfo.versionName, BuildConfigHelper.VERSION_NAME);

        return versionName;
    }

    public static int getVersionCode() {
        Context context = LvgApplication.getContext();
        int versionCode = BuildConfigHelper.VERSION_CODE;
        if (context == null) return versionCode;

        PackageInfo pInfo = new PackageInfo();
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // After a failed lookup this reads the empty PackageInfo's versionCode, an int left at 0.
        versionCode = pInfo.versionCode;

        return versionCode;
    }

    public static String getMimeTypeFromUri(Context context, Uri uri) {
        String mimeType;
        // Content URIs ask their provider. Others use the extension of the URI text, lower-cased
        // for the MimeTypeMap lookup. An unknown type or a missing extension gives null.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    public static String getFileNameFromUri(Context context, Uri uri) {

        DocumentFile dFile = DocumentFile.fromSingleUri(context, uri);
        // A missing DocumentFile or a null name gives null.
        if (dFile != null) {
            String fileName = dFile.getName();
            if (fileName == null)
                return null;
            // Strips the extension that FileUtils finds, so report.pdf comes back as report.
            fileName = FileUtils.removeExtension(fileName, FileUtils.getExtensionByPath(fileName));
            return fileName;
        } else {
            return null;
        }

    }

    public static String getExtensionFromUri(Context context, Uri uri) {

        DocumentFile dFile = DocumentFile.fromSingleUri(context, uri);
        if (dFile != null) {
            String fileName = dFile.getName();
            if (fileName == null)
                return null;
            // Same extension rule as getFileNameFromUri, so the two results split one name.
            String fileExtension = FileUtils.getExtensionByPath(fileName);
            return fileExtension;
        } else {
            return null;
        }

    }

    public static void vibrate(long milliseconds) {
        Vibrator vibrator = LvgApplication.getService(Vibrator.class, Context.VIBRATOR_SERVICE);
        // getService may return null, and then nothing happens.
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }

    public static String getDeviceType(){
        return "android-device";
    }

    // Maps a sensor orientation in degrees to a rotation: near 0/360 gives 270, near 180 gives 90, otherwise 0
    public static int isPortrait(int orientation) {
        boolean isLeft = false, isRight = false;

        // Ranges are inclusive: 30 and 330 give 270, 31 gives 0, 150 and 210 give 90, and values
        // outside 0 to 360 give 0.
        if ((orientation >= 330 && orientation <= 360) || (orientation >= 0 && orientation <= 30)) {
            isLeft = true;
        } else if (orientation >= 150 && orientation <= 210) {
            isRight = true;
        }

        if (isLeft) {
            return 270;
        } else if (isRight) {
            return 90;
        } else {
            return 0;
        }
    }

    /**
     * Screen size in pixels.
     */
    public static class Screen {
        public final int width;
        public final int height;

        public Screen(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
