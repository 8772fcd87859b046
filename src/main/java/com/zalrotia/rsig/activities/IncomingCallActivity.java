/*
 * Subclass of the SDK incoming-call screen that adds nothing of its own.
 */
package com.zalrotia.rsig.activities;

import com.zalrotia.sdk2.activities.LvgIncomingCallActivity;

public class IncomingCallActivity extends LvgIncomingCallActivity {



}
