package com.zalrotia.sdk2.activities.starters;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.activities.LvgBaseClaimDetailActivity;
import com.zalrotia.sdk2.activities.LvgClaimDetailActivity;
import com.zalrotia.sdk2.common.LvgHistory;

import restmodule.deeplink.BaseDeepLink;

public class StartClaimDetailActivity
{

	/**
	 * Activity starter to {@link LvgClaimDetailActivity}
	 *
	 * @param deepLink      unique url link to claim
	 * @param claimIdBundle id of claim
	 */
	public static void starter(AppCompatActivity activity, Integer claimIdBundle, BaseDeepLink deepLink)
	{
		starter(activity, claimIdBundle, deepLink, null, false);
	}

	/**
	 * Activity starter to {@link LvgClaimDetailActivity}
	 *
	 * @param claimIdBundle id of claim
	 * @param localIdBundle local id of claim
	 */
	public static void starter(AppCompatActivity activity, Integer claimIdBundle, Long localIdBundle)
	{
		starter(activity, claimIdBundle, null, localIdBundle, false);
	}

	/**
	 * Activity starter to {@link LvgClaimDetailActivity}
	 *
	 * @param claimIdBundle id of claim
	 * @param enableReturnActivity enables the return activity mode
	 */
	public static void starter(AppCompatActivity activity, Integer claimIdBundle, boolean enableReturnActivity)
	{
		starter(activity, claimIdBundle, null, null, enableReturnActivity);
	}

	/**
	 * Activity starter to {@link LvgClaimDetailActivity}
	 *
	 * @param claimIdBundle id of claim
	 */
	public static void starter(AppCompatActivity activity, Integer claimIdBundle)
	{
		starter(activity, claimIdBundle, null, null, false);
	}

	/**
	 * Activity starter to {@link LvgClaimDetailActivity}
	 *
	 * @param deepLink           unique url link to claim
	 * @param claimIdBundle      id of claim
	 * @param localIdBundle      local id of claim
	 * @param enableReturnActivity enables the return activity mode
	 */
	public static void starter(AppCompatActivity activity, Integer claimIdBundle, BaseDeepLink deepLink, Long localIdBundle, boolean enableReturnActivity)
	{
		// The link and claim id are also handed over through static fields on the detail activity,
		// set before it starts.
		LvgBaseClaimDetailActivity.baseDeepLink = deepLink;
		LvgBaseClaimDetailActivity.claimId = claimIdBundle;
		LvgHistory.updateHistory(activity.getApplication(), claimIdBundle, LvgHistory.Type.USER_CLAIM_HISTORY);

		Intent intent = new Intent(activity, getClaimDetailActivityClass());
		// Only a deep-link launch starts a new, cleared-top task and puts the link and claim id
		// into extras.
		if (deepLink != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			intent.putExtra("deepLinkBundle", deepLink);
			intent.putExtra("claimIdBundle", claimIdBundle);
		}
		intent.putExtra("MODE_ENABLE_RETURN_ACTIVITY", enableReturnActivity);
		// Always added, and may be null when no local id was given.
		intent.putExtra("localFileBundle", localIdBundle);

		activity.startActivity(intent);

	}

	/**
	 * Activity starter to {@link LvgClaimDetailActivity}
	 *
	 * @param oldClaimIdBundle      id of claim
	 * @param newClaimIdBundle id of claim
	 */
	public static void starter(Activity activity, Integer oldClaimIdBundle, Integer newClaimIdBundle)
	{
		if(activity == null) {
			return;
		}

		// When the old id is present this picks it; otherwise it falls back to the new id.
		LvgBaseClaimDetailActivity.claimId = (oldClaimIdBundle != null) ? oldClaimIdBundle : newClaimIdBundle;

		Intent intent = new Intent(activity, getClaimDetailActivityClass());
		// Clears the existing task before the detail screen opens.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("claimIdBundle", oldClaimIdBundle);
		// The new claim id goes under the local-file key, not a claim key.
		intent.putExtra("localFileBundle", newClaimIdBundle);
		activity.startActivity(intent);
	}

	public static Class getClaimDetailActivityClass()
	{
		return LvgClaimDetailActivity.class;
	}
}
