package com.zalrotia.rsig.activities;

import com.zalrotia.sdk2.activities.LvgBaseSplashActivity;

/**
 * App-level splash, passed to the SDK as both the splash and the backup target.
 */
public class SplashActivity extends LvgBaseSplashActivity {
}
