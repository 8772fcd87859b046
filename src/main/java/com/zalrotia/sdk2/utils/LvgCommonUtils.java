/*
 * Gathers stateless helpers for connectivity checks, email validation, status bar styling, Play
 * Services detection, ticket-to-claim mapping, map links and the app version name. Methods that
 * take a Context and style the status bar cast it to AppCompatActivity, so they need an activity.
 */
package com.zalrotia.sdk2.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.base.MoreObjects;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk2.BuildConfigHelper;
import com.zalrotia.sdk2.R;

import java.util.regex.Pattern;

import restmodule.models.ticket.Ticket;
import restmodule.models.ticket.TicketDetailed;

public class LvgCommonUtils {

    private static final Pattern EMAIL_ADDRESS_PATTERN =
            Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{1,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{1,25}" +
                    ")+");

    /**
     * True only when an active network exists and is connected or connecting; no active network
     * gives false.
     */
    public static boolean isHasInternetConnection(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the application context so callers without a Context can still check connectivity.
     */
    public static boolean isHasInternetConnection() {
        return isHasInternetConnection(LvgApplication.getContext());
    }

    public static boolean isCheckValidEmail(String email) {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    /**
     * Below Lollipop this does nothing; otherwise it lets the window draw the status bar
     * background and paints it black.
     */
    public static void setStatusBarBlack(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = ((AppCompatActivity) context).getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Same steps as setStatusBarBlack but with the colorPrimaryDark resource.
     */
    public static void setStatusBarPrimary(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = ((AppCompatActivity) context).getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * Uses the same colorPrimaryDark colour as setStatusBarPrimary.
     */
    public static void setStatusBarAuth(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = ((AppCompatActivity) context).getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    public static void setStatusBarVisibility(AppCompatActivity activity, boolean isVisible) {
        // Passing 0 clears every system UI flag on the decor view, not only the fullscreen one.
        activity.getWindow().getDecorView().setSystemUiVisibility(isVisible ? 0 : View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * True only for ConnectionResult.SUCCESS; any other status, such as a missing or outdated
     * service, gives false.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return status == ConnectionResult.SUCCESS;
    }

    /**
     * Copies a ticket into a new Claims record. The created, updated and refreshed dates are read
     * as epoch milliseconds and must not be null.
     */
    public static Claims transformTicketsToClaims(Ticket ticket) {
        Claims claims = new Claims();
        claims.setTicketId(ticket.getId());
        claims.setCustomerId(ticket.getCustomerId());
        claims.setStatus(ticket.getStatus());
        claims.setStatusText(ticket.getStatusText());
        claims.setClaimNumber(ticket.getClaimNumber());
        // Customer fields are copied only when the ticket carries a customer; otherwise they are
        // left unset on the claim.
        if (ticket.getCustomer() != null) {
            claims.setLastName(ticket.getCustomer().getLastName());
            claims.setFirstName(ticket.getCustomer().getFirstName());
            claims.setAddress(ticket.getCustomer().getAddress());
            claims.setCity(ticket.getCustomer().getCity());
            claims.setState(ticket.getCustomer().getState());
            claims.setZip(ticket.getCustomer().getZip());
            claims.setPhone(ticket.getCustomer().getPhone());
        }
        claims.setCreatedAt(ticket.getCreatedAt().getTime());
        claims.setUpdatedAt(ticket.getUpdatedAt().getTime());
        claims.setRefreshedAt(ticket.getRefreshedAt().getTime());
        claims.setLongitude(ticket.getLongitude());
        claims.setLatitude(ticket.getLatitude());
        claims.setReferenceUID(ticket.getReferenceUid());
        claims.setOwnerId(ticket.getOwnerId());
        claims.setIsLocal(ticket.isLocal);
        return claims;
    }

    public static Uri googleMapUri(TicketDetailed detailed) {
        String base = "http://maps.google.com/maps";
        if (detailed.getLatitude() != null && detailed.getLongitude() != null) {
            base += "?q=loc:" + MoreObjects.firstNonNull(detailed.getLatitude(), "") + ", " + MoreObjects.firstNonNull(detailed.getLongitude(), "");
        }

        return Uri.parse(base);
    }

    /**
     * Prefers the installed package's version name and falls back to the build-time constant. A
     * null context, a package that cannot be found, or a null versionName all return the constant.
     */
    public static String getVersionName(Context context) {
        String versionName = BuildConfigHelper.VERSION_NAME;

        if (context == null) {
            return versionName;
        }

        // Starts from an empty PackageInfo so a lookup failure leaves versionName null and the
        // fallback is used.
        PackageInfo packageInfo = new PackageInfo();
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return MoreObjects.firstNonNull(packageInfo.versionName, versionName);
    }

}
