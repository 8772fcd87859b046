/*
 * Posts a single-command event on the default EventBus; the private constructor leaves
 * postPrepareFile as the only way to create one.
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

public class EventUploadService {

    public enum Command {
        CMD_PREPARE_FILE
    }
    public Command command;

    private EventUploadService(Command cmd) {
        this.command = cmd;
    }

    public static void postPrepareFile() {
        EventBus.getDefault().post(new EventUploadService(Command.CMD_PREPARE_FILE));
    }

}
