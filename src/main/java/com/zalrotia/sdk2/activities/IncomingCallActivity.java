/*
 * Declares no members, so all its behaviour comes from LvgIncomingCallActivity.
 */
package com.zalrotia.sdk2.activities;

public class IncomingCallActivity extends LvgIncomingCallActivity {

}
