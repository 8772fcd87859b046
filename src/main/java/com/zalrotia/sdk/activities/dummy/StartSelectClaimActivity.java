/*
 * Resolves the screen to open from the shared configuration, trying the splash screen first and
 * then the back-button return screen. start launches that screen only if one is set. The class
 * getter adds LvgBaseSplashActivity as a last default, so getIntent always gets a non-null target.
 */
package com.zalrotia.sdk.activities.dummy;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.activities.LvgBaseSplashActivity;

public class StartSelectClaimActivity {
    public static int RESULT_REQUEST_CODE = 10005;

    public static void start(AppCompatActivity activity){
        Class screenClass = CommonSingleton.getInstance().getLvgConf().getSplashActivityClass();
        if (screenClass == null) screenClass = CommonSingleton.getInstance().getLvgConf().getBackBtnReturnScreen();

        // Unlike getStartSelectClaimActivity, this has no built-in default, so with both config
        // values unset nothing starts; no flags are added, so the screen stacks on top of the
        // caller.
        if (activity != null && screenClass != null) {
            Intent intent = new Intent(activity, screenClass);
            activity.startActivity(intent);
        }
    }

    public static Class getStartSelectClaimActivity(){
        Class screenClass = CommonSingleton.getInstance().getLvgConf().getSplashActivityClass();
        if (screenClass == null) screenClass = CommonSingleton.getInstance().getLvgConf().getBackBtnReturnScreen();
        // This last fallback guarantees a non-null class.
        if (screenClass == null) screenClass = LvgBaseSplashActivity.class;
        return screenClass;
    }

    public static Intent getIntent(Context context){
        return new Intent(context, getStartSelectClaimActivity());
    }
}
