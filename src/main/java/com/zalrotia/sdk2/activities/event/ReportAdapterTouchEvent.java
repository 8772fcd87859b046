/*
 * Event type with no fields; an instance carries meaning only through its class.
 */
package com.zalrotia.sdk2.activities.event;

public class ReportAdapterTouchEvent
{
}
