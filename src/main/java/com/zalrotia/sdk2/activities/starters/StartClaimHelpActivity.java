/*
 * Supplies the help screen class for callers that build their own intent.
 */
package com.zalrotia.sdk2.activities.starters;

import com.zalrotia.sdk2.activities.LvgClaimsHelpActivity;

public class StartClaimHelpActivity
{
	public static Class getClaimHelpActivityClass()
	{
		return LvgClaimsHelpActivity.class;
	}
}
