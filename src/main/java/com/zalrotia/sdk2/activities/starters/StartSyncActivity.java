/*
 * Starts the file sync screen on top of the caller with a plain intent, with no flags or extras.
 */
package com.zalrotia.sdk2.activities.starters;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.activities.LvgSyncFilesActivity;

public class StartSyncActivity
{
	public static void starter(AppCompatActivity activity)
	{
		Intent intent = new Intent(activity, LvgSyncFilesActivity.class);
		activity.startActivity(intent);
	}
}
