package com.zalrotia.sdk2.activities.event;

/**
 * Posted by the report screens and adapters whenever the report changes; the report activity
 * refreshes its UI on it.
 */
public class EventReportUpdate
{
}
