/*
 * Opens the claims screen when a self-service session is active or self-service claims are stored.
 * Otherwise it sends the user to auth with a short toast. In both cases the calling activity is
 * finished.
 */
package com.zalrotia.sdk2.activities.starters;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk2.activities.LvgClaimsActivity;

import restmodule.models.Session;

public class StartClaimsActivity
{
	public static void start(AppCompatActivity activity)
	{
		start(activity, false);
	}

	/**
	 * To claims screen
	 */
	public static void start(AppCompatActivity activity, boolean isAutoStartEnabled)
	{
		if (Session.isSelfServiceSessionActive() || Claims.isContainedSelfServiceClaims()) {
			Intent intent = new Intent(activity, LvgClaimsActivity.class);
			// Handed over through a static field instead of an intent extra, so it is set before
			// startActivity.
			LvgClaimsActivity.autoStart = isAutoStartEnabled;
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
			activity.finish();
		} else {
			StartAuthActivity.run(activity);
			activity.finish();
			Toast.makeText(activity, "Authentication expired", Toast.LENGTH_SHORT).show();
		}
	}
}
