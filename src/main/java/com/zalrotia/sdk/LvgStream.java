/*
 * Serves as the SDK entry point. The static init configures process-wide state, and an instance,
 * observing the given lifecycle, sends a host activity to the right screen through run. init
 * validates the configuration, fills CommonSingleton, and sets up networking, VoIP, hardware
 * monitoring and the database. run reads the configuration that init stores, together with backup,
 * terms, session and claim state. dispose hands teardown to ActiveAndroid.
 */
package com.zalrotia.sdk;

import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;

import com.activeandroid.ActiveAndroid;
import com.zalrotia.sdk.activities.LvgAuthActivity;
import com.zalrotia.sdk.activities.LvgBackupActivity;
import com.zalrotia.sdk.activities.LvgInfoActivity;
import com.zalrotia.sdk.activities.LvgStreamActivityPRO;
import com.zalrotia.sdk.activities.dummy.StartSelectClaimActivity;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.DBConfiguration;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.managers.HardwareStateManager;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.voip.VoipController;

import restmodule.net.Rest;

public class LvgStream extends LvgBaseStream implements LifecycleObserver {

    private Lifecycle lifecycle;

    /**
     * Registers itself before keeping the reference, so lifecycle callbacks reach this object from
     * construction on; a null lifecycle fails at addObserver.
     */
    public LvgStream(Lifecycle lifecycle) {
        lifecycle.addObserver(this);
        this.lifecycle = lifecycle;
    }

    @Override
    public void run(AppCompatActivity activity) throws LvgConfException {
        // The base class runs first; if it throws LvgConfException, none of the routing below
        // happens.
        super.run(activity);
        // A backup that is running or has failed outranks every other check and leads to the
        // backup screen at the end of this method.
        if (!CommonSingleton.getInstance().getAppSetting().isBackupInProgress() &&
                !CommonSingleton.getInstance().getAppSetting().isBackupFailed()) {
            if (TermsHelper.isZalrotiaTermsAccepted()) {
                if (SessionPrefs.isSession()) {
                    // With a session, the stream screen opens only when recording is active and no
                    // claim change is pending; otherwise claim selection opens.
                    if (!Claims.isChange() && CommonSingleton.getInstance().isRecording()) {
                        // Both branches open the same screen and differ only in finishing the
                        // host, so back navigation can return to the host only when the back
                        // button is enabled.
                        if (CommonSingleton.getInstance().getLvgConf().isBackBtnEnabled()) {
                            activity.startActivity(new Intent(activity, LvgStreamActivityPRO.class));
                        } else {
                            activity.startActivity(new Intent(activity, LvgStreamActivityPRO.class));
                            activity.finish();
                        }
                    } else {
                        activity.startActivity(StartSelectClaimActivity.getIntent(activity));

                        activity.finish();
                    }
                } else {
                    activity.startActivity(LvgAuthActivity.getIntent(activity));
                    activity.finish();
                }
            } else {
                // Unlike the other branches, the host activity is not finished here.
                LvgInfoActivity.startActivity(activity, LvgAuthActivity.class);
            }
        } else {
            LvgBackupActivity.start(activity, false);
        }
    }



    public static void init(LvgConf conf) throws LvgConfException {
        // Validation runs before any shared state is touched, so if it throws, nothing below has
        // been set.
        initValidate(conf);

        ApplicationType.setApplicationType(1);

        CommonSingleton.getInstance().init();
        CommonSingleton.getInstance().setLvgConf(conf);
        CommonSingleton.getInstance().setProduction(conf.isProduction());

        Rest.init();

        VoipController.init(LvgStreamActivityPRO.class, true);

        // Hardware subscription happens only on API 24 (Nougat) and above; older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            HardwareStateManager.subscribe(2);

        // The configured API key is stored as the API token before the database is set up.
        String apiKey = conf.getApiKey();
        CommonSingleton.getInstance().getAppSetting().setApiToken(apiKey);
        DBConfiguration.init();

    }

    public static void dispose() {
        // Delegates entirely to ActiveAndroid; nothing that init set on CommonSingleton is reset
        // here.
        ActiveAndroid.dispose();
    }





}
