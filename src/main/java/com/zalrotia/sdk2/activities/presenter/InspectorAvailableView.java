/*
 * Interface with no methods.
 */
package com.zalrotia.sdk2.activities.presenter;

public interface InspectorAvailableView
{
}
