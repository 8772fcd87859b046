/*
 * Deprecated settings screen with a Wi-Fi sync switch bound to the shared app setting, support
 * shortcuts for email and phone, and a button that sends device logs. onCreateView inflates the
 * layout and lets initViews set the switch state, fonts and log button. It then attaches the
 * remaining listeners. The switch listener comes after setChecked, so loading the stored value
 * does not fire it.
 */
package com.zalrotia.sdk2.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.common.LvgBaseApplication;

import java.io.IOException;

import restmodule.models.Email;

@Deprecated
public class LvgSettingsFragment extends BaseFragment {
    private static final String TAG = "LvgSettingsFragment";
    private SwitchCompat swSync;

    public static LvgSettingsFragment newInstance() {
        return new LvgSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lvg_settings_fragment, container, false);
        initViews(rootView);
        // Each toggle stores the new value and, while attached to an activity, starts the upload
        // job so that it runs under the new setting.
        swSync.setOnCheckedChangeListener((compoundButton, checked) -> {
            CommonSingleton.getInstance().getAppSetting().setWifiSync(checked);
            if (getActivity() != null) {
                //Start service
                LvgUploadJobService.startImmediately(TAG);
            }
        });

        rootView.findViewById(R.id.email_box).setOnClickListener((it) -> {
            // The chooser offers apps that handle a mailto URI for the support email string, with
            // an empty chooser title.
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri
                    .fromParts("mailto", getString(R.string.settings_support_email), null)), ""));
        });

        rootView.findViewById(R.id.box).setOnClickListener((it) -> {

        });

        rootView.findViewById(R.id.phone_box).setOnClickListener((it) -> {
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed.
            startActivity(new Intent(Intent.ACTION_DIAL)
                    .setData(Uri.parse(getString(R.string.phone_app_support))));
        });

        return rootView;
    }

    private void initViews(View view) {
        swSync = (SwitchCompat) view.findViewById(R.id.swSync);
        // Runs before onCreateView attaches the change listener, so showing the stored value does
        // not start the upload job.
        swSync.setChecked(CommonSingleton.getInstance().getAppSetting().isWifiSync());

        TextView tvSyncOnly = (TextView) view.findViewById(R.id.synch_only);
        TextView enableNoti = (TextView) view.findViewById(R.id.enable_notifications);
        TextView support = (TextView) view.findViewById(R.id.support);
        TextView sendLog = (TextView) view.findViewById(R.id.send_log);
        TextView version = (TextView) view.findViewById(R.id.version);

        tvSyncOnly.setTypeface(LvgBaseApplication.getTypeface(getActivity(), getString(R.string.helveticaneue_roman)));
        enableNoti.setTypeface(LvgBaseApplication.getTypeface(getActivity(), getString(R.string.helveticaneue_roman)));
        support.setTypeface(LvgBaseApplication.getTypeface(getActivity(), getString(R.string.helveticaneue_roman)));
        sendLog.setTypeface(LvgBaseApplication.getTypeface(getActivity(), getString(R.string.helveticaneue_roman)));
        version.setTypeface(LvgBaseApplication.getTypeface(getActivity(), getString(R.string.helveticaneue_roman)));

        view.findViewById(R.id.btnSendLog).setOnClickListener((v) -> {
            // The log file call and the report share one try; an IOException from either shows the
            // failure toast instead of the success toast, and other exception types are not caught
            // here.
            try {
                CommonUtils.getSystemLogFile();
                Email.sendManualReport("Get Log from device");
                Toast.makeText(getContext(), "Logs are sent", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(getContext(), "failure.. logs are not sent", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Empty override, so back presses get no extra handling from this fragment.
     */
    @Override
    public void onBackAction() {
        //Handle custom behavior for Back button, do nothing.
    }
}
