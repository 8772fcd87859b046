package com.zalrotia.sdk2.activities;

/**
 * The claim screen that StartSelfServiceMainActivity and VOIPReturn open when the focus UI is
 * switched off in LvgConf. It is the same claim screen as SelfServiceMainActivity under the name
 * those callers use.
 */
public class OldSelfServiceMainActivity extends SelfServiceMainActivity {
}
