/*
 * Sends the user back to the self-service main screen, choosing SelfServiceMainActivity when the
 * configuration enables focus UI and OldSelfServiceMainActivity otherwise. Both methods start that
 * screen in a fresh task and finish the calling activity; openMainScreen does so only when that
 * class is the incoming call activity's recorded return activity.
 */
package com.zalrotia.sdk2.common;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.activities.LvgIncomingCallActivity;
import com.zalrotia.sdk2.activities.OldSelfServiceMainActivity;
import com.zalrotia.sdk2.activities.SelfServiceMainActivity;

public class VOIPReturn {

    public static boolean openMainScreen(AppCompatActivity activity){
        Class claimActivity;
        if(CommonSingleton.getInstance().getLvgConf().isFocusUiEnabled()){
            claimActivity = SelfServiceMainActivity.class;
        } else {
            claimActivity = OldSelfServiceMainActivity.class;
        }
        // When the chosen class differs from the recorded return activity, nothing is started and
        // false is returned.
        if (claimActivity == LvgIncomingCallActivity.getReturnActivity()){
            Intent intent = new Intent(activity, claimActivity);
            // NEW_TASK together with CLEAR_TASK clears the existing task, so the main screen
            // becomes its only activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
            return true;
        }
        return false;
    }


    public static void openMainScreenSS(AppCompatActivity activity){
        Class claimActivity;
        if(CommonSingleton.getInstance().getLvgConf().isFocusUiEnabled()){
            claimActivity = SelfServiceMainActivity.class;
        } else {
            claimActivity = OldSelfServiceMainActivity.class;
        }
        Intent intent = new Intent(activity, claimActivity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

}
