/*
 * Wraps a Location in an immutable event and posts it as a sticky EventBus event, so subscribers
 * that register later still receive the latest location.
 */
package com.zalrotia.sdk2.location;

import android.location.Location;

import org.greenrobot.eventbus.EventBus;

public final class LocationEvent {

    private final Location location;

    private LocationEvent(Location location){
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public static void post(Location location) {
        EventBus.getDefault().postSticky(new LocationEvent(location));
    }
}
