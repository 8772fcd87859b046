/*
 * Records snapshots of offline upload state in the ActiveAndroid table "offline_upload_statistic".
 * updateStatistic appends one row with the time, the number of UploadFiles rows and whether the
 * active network is Wi-Fi or mobile. buildStatisticReport renders every stored row as
 * tab-separated text under a header line, and clear deletes all rows.
 */
package com.zalrotia.sdk.db.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Table(id = "_id", name = "offline_upload_statistic")
public class OfflineUploadStatistic extends Model {

    @Column(name = "timestamp")
    private Date timestamp;

    @Column(name = "file_total")
    private int fileCounter;

    @Column(name = "is_wifi_available")
    private boolean isWifiAvailable;

    @Column(name = "is_mobile_available")
    private boolean isMobileAvailable;

    public static void clear() {
        new Delete().from(OfflineUploadStatistic.class).execute();
    }

    public static void updateStatistic(Context ctx) {
        // Counts every UploadFiles row, whatever its state.
        int fileTotal = new Select().from(UploadFiles.class).count();

        boolean isWifi = false;
        boolean isMobile = false;
        final ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Both flags stay false when the connectivity service is missing or nothing is connected
        // or connecting. Network types other than mobile and Wi-Fi also leave both false.
        if (connManager != null) {
            final NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                isMobile = (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
                isWifi = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
            }
        }

        OfflineUploadStatistic statistic = new OfflineUploadStatistic();
        statistic.timestamp = new Date();
        statistic.isMobileAvailable = isMobile;
        statistic.isWifiAvailable = isWifi;
        statistic.fileCounter = fileTotal;
        statistic.save();
    }

    public static String buildStatisticReport() {
        String pattern = "dd/MM/yyyy HH:mm";
        final SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);

        final StringBuilder buf = new StringBuilder();

        // No ordering is requested, so rows come back in whatever order SQLite returns them.
        final List<OfflineUploadStatistic> statList = new Select().from(OfflineUploadStatistic.class).execute();

        buf.append("Time").append("\t")
                .append("isWifiAvailable").append("\t")
                .append("isMobileAvailable").append("\t")
                .append("fileCounter").append("\n");

        if (statList != null) {
            for (OfflineUploadStatistic statistic : statList) {
                // A snapshot on Wi-Fi with 3 pending files renders as the time in dd/MM/yyyy HH:mm
                // format, then true, false and 3, separated by tabs.
                buf.append(dateFormat.format(statistic.timestamp)).append("\t")
                        .append(statistic.isWifiAvailable).append("\t")
                        .append(statistic.isMobileAvailable).append("\t")
                        .append(statistic.fileCounter).append("\n");
            }
        }

        return buf.toString();
    }
}
