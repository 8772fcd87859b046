/*
 * Each poster creates a fresh event with all four flags false and sets exactly one to true, so
 * subscribers read one command per event by checking which flag holds. Turning the flashlight on
 * and off uses two separate flags, not one toggle.
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Remote activation commands.
 */

public class EventRemoteActivation {
    public boolean takeSnapshotAction;
    public boolean flashlightTurnOn;
    public boolean flashlightTurnOff;
    public boolean enableGPS;

    /**
     * These resets match the Java defaults, so an instance created directly carries no command.
     */
    public EventRemoteActivation(){
        takeSnapshotAction = false;
        flashlightTurnOn = false;
        flashlightTurnOff = false;
        enableGPS = false;
    }
    public static void postTakeSnapshot(){
        EventRemoteActivation eventRA = new EventRemoteActivation();
        eventRA.takeSnapshotAction = true;
        EventBus.getDefault().post(eventRA);
    }

    public static void postTurnOffFlashlight(){
        EventRemoteActivation eventRA = new EventRemoteActivation();
        eventRA.flashlightTurnOff = true;
        EventBus.getDefault().post(eventRA);
    }

    public static void postTurnOnFlashlight(){
        EventRemoteActivation eventRA = new EventRemoteActivation();
        eventRA.flashlightTurnOn = true;
        EventBus.getDefault().post(eventRA);
    }

    public static void postEnableGPS(){
        EventRemoteActivation eventRA = new EventRemoteActivation();
        eventRA.enableGPS = true;
        EventBus.getDefault().post(eventRA);
    }
}
