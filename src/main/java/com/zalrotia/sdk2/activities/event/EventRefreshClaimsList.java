/*
 * Posts a sticky instance on the default EventBus, kept for later subscribers.
 */
package com.zalrotia.sdk2.activities.event;

import org.greenrobot.eventbus.EventBus;

public class EventRefreshClaimsList
{
	public static void post()
	{
		EventBus.getDefault().postSticky(new EventRefreshClaimsList());
	}
}
