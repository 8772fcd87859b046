/*
 * Starts the auth screen, choosing one of two activity classes by a config flag. run clears the
 * existing task so the auth screen becomes its root, while runWithoutFlags stacks it on top of the
 * caller.
 */
package com.zalrotia.sdk2.activities.starters;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.activities.ActivitySearchScreen;
import com.zalrotia.sdk2.activities.LvgAuthActivity;

public class StartAuthActivity
{
	/**
	 * Activity starter to the auth screen given by {@link #getAuthActivityClass()}
	 */
	public static void run(AppCompatActivity activity)
	{
		Intent intent = new Intent(activity, getAuthActivityClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}

	public static void runWithoutFlags(AppCompatActivity activity)
	{
		Intent intent = new Intent(activity, getAuthActivityClass());
		activity.startActivity(intent);
	}

	/**
	 * Reads the config on every call, so a flag change applies from the next start.
	 */
	public static Class getAuthActivityClass()
	{
		Class authClass;
		if(CommonSingleton.getInstance().getLvgConf().isNewSearchScreenEnabled()){
			authClass = ActivitySearchScreen.class;
		}else {
			authClass = LvgAuthActivity.class;
		}
		return authClass;
	}
}
