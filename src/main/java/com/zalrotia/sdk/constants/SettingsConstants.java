/*
 * Numeric limits and timings for the application, plus a list of package names.
 */
package com.zalrotia.sdk.constants;

import java.util.ArrayList;
import java.util.List;

/**
 * The class contains settings constants for application.
 * 
 */
public class SettingsConstants
{

	public static final int DEMONSTRATION_EXPIRED_TIME = 300_000;
	public static final int MAX_WRONG_ATTEMPTS = 5;
	public static final int MAX_STREAM_TIME = 60;
	public static final int DELAY_TIME_OF_FIRST_RUN = 8_000;
	public static final int MIN_WIFI_LEVEL = 35;

    /**
     * Double-brace initialization creates an anonymous ArrayList subclass. final fixes only the
     * reference, so callers can still add or remove entries.
     */
    public static final List<String> LVG_APPS = new ArrayList<String>()
    {{
        add("com.zalrotia.videostream");
        add("com.zalrotia.videostream_beta");
        add("com.zalrotia.pro");
        add("com.zalrotia.pro_beta");
    }};
	
}
