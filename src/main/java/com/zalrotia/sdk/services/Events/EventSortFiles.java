/*
 * Posts a new data-free event on the default EventBus, with no logging.
 */
package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

public class EventSortFiles {

    public static void postStartProcessFile() {
        EventBus.getDefault().post(new EventSortFiles());
    }
}
