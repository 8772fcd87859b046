/*
 * Restarts the app at a configured entry screen in a new task, taking the splash screen from the
 * shared configuration and falling back to the back-button return screen.
 */
package com.zalrotia.sdk.activities.dummy;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.singletons.CommonSingleton;

public class StartAuthActivity {

    public static void startNewTask(AppCompatActivity activity){
        Class screenClass = CommonSingleton.getInstance().getLvgConf().getSplashActivityClass();
        if (screenClass == null) screenClass = CommonSingleton.getInstance().getLvgConf().getBackBtnReturnScreen();

        // Nothing happens if the activity is null or neither screen is configured.
        if (screenClass != null && activity != null){
            Intent intent = new Intent(activity, screenClass);
            // CLEAR_TOP drops activities above an existing instance of the target, and finishing
            // the caller keeps it off the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
