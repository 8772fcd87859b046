package com.zalrotia.sdk2.activities.deeplink;

import android.os.Bundle;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.common.Injection;

/**
 * Need to process new dynamic link
 */
public class LvgOpenLinkActivity extends LvgBaseLinkActivity
{
	/**
	 * Call when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The splash layout stays shown while the link is processed in onResume.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lvg_base_splash_screen);
	}

	/**
	 * Also call always when activity in Resume mode
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// An intent with an action means a fresh open, so the saved link is dropped
		if (getIntent().getAction() != null) {
			clearSavedLink();
		}

		// Runs on every resume, after any saved link was cleared, so a fresh intent's link is not
		// mixed with an older one.
		processOpenLink();
	}

	/**
	 * Permissions what would be request from user
	 */
	@Override
	protected String[] getPermissions()
	{
		return Injection.injectPermissions();
	}
}
