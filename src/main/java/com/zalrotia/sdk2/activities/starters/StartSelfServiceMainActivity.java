/*
 * Opens the self-service main screen as the root of a new task, picking the newer or older
 * activity by the focus-UI flag.
 */
package com.zalrotia.sdk2.activities.starters;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.activities.OldSelfServiceMainActivity;
import com.zalrotia.sdk2.activities.SelfServiceMainActivity;

import restmodule.models.AssistanceModel;

public class StartSelfServiceMainActivity
{
    public static void start(AppCompatActivity activity)
    {
        /*Flush old assistance model */
        AssistanceModel.clearAll();

        Class activityClass;
        if(CommonSingleton.getInstance().getLvgConf().isFocusUiEnabled()){
            activityClass = SelfServiceMainActivity.class;
        }else {
            activityClass = OldSelfServiceMainActivity.class;
        }
        Intent intent = new Intent(activity, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Clears static state on SelfServiceMainActivity whichever class was picked, always before
        // the activity starts.
        SelfServiceMainActivity.clearStaticVariables();
        activity.startActivity(intent);
    }
}
