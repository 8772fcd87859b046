/*
 * Shares a link to the current demonstration through a system chooser, with extra entries for
 * particular messaging apps. actionShare first requires a logged-in session and then an active
 * video; if either is missing it shows an error dialog instead. The chooser's base intent is
 * email-style, while apps found by querying plain-text senders get their own labeled intents. The
 * URL is the share-message prefix followed by the share URL built from the demonstration UUID held
 * in CommonSingleton.
 */
package com.zalrotia.sdk.helpers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.List;

public class ShareHelper {
    private AppCompatActivity activity;

    public ShareHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * isVideoActive comes from the caller; only when it is true is the demonstration in
     * CommonSingleton read to build the URL.
     */
    public void actionShare(boolean isVideoActive) {
        if (SessionPrefs.isSession()) {
            if (isVideoActive) {
                String url = activity.getString(R.string.message_share_link) + CommonUtils.getShareUrl(
                        CommonSingleton.getInstance().getDemonstration().getDemonstrationUUID());
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.shared_email_subject));
                sharingIntent.setType("message/rfc822");

                // sendIntent is only used to query installed apps that accept plain text and is
                // never started.
                PackageManager pm = activity.getPackageManager();
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                Intent openInChooser = Intent.createChooser(
                        sharingIntent,
                        activity.getString(R.string.shared_title_share_select_method));
                List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
                List<LabeledIntent> intentList = new ArrayList<>();
                for (ResolveInfo resolveInfo : resInfo) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    // Package names are matched by substring, so any package containing the
                    // fragment qualifies. A matching email app becomes the base intent's package,
                    // and a later match replaces an earlier one.
                    if (packageName.contains("android.email")) {
                        sharingIntent.setPackage(packageName);
                    } else if (packageName.contains("android.gm") || packageName.contains("android.mms") || packageName.contains("android.talk")) {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        if (packageName.contains("android.mms")) {
                            intent.putExtra(Intent.EXTRA_TEXT, url);
                        } else if (packageName.contains("android.gm")) {
                            intent.putExtra(Intent.EXTRA_TEXT, url);
                            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.shared_email_subject));
                            intent.setType("message/rfc822");
                        } else if (packageName.contains("android.talk")) {
                            intent.putExtra(Intent.EXTRA_TEXT, url);
                        }
                        intentList.add(new LabeledIntent(
                                intent,
                                packageName,
                                resolveInfo.loadLabel(pm),
                                resolveInfo.icon));
                    }
                }

                // These labeled intents appear in the chooser alongside the apps that handle the
                // base email intent.
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
                activity.startActivity(openInChooser);
            } else {
                LvgDialogs.showErrorAlert(activity, "AlertRunStream", "", activity.getString(R.string.error_should_start_streaming_to_share), null);
            }
        } else {
            LvgDialogs.showErrorAlert(activity, "AlertLogIn", "", activity.getString(R.string.error_should_login_to_share), null);
        }
    }
}
