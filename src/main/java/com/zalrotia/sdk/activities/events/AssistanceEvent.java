/*
 * An immutable event telling whether the guides or the helps panel is opened, with the panel given
 * by one of the two string constants.
 */
package com.zalrotia.sdk.activities.events;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AssistanceEvent {
    public static final String GUIDES = "GUIDES";
    public static final String HELPS = "HELPS";

    /**
     * Kept only in source, it marks parameters and fields that are meant to hold GUIDES or HELPS.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    public final boolean isOpened;
    public final @Type
    String type;

    public AssistanceEvent(@Type String type, boolean isOpened) {
        this.type = type;
        this.isOpened = isOpened;
    }
}
