/*
 * Integer codes for the library's application mode, with one process-wide mutable current mode
 * that starts as BASE.
 */
package com.zalrotia.sdk.constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Application types it's indicates mode which use library.
 * 
 */
public class ApplicationType {

	public static final int BASE = 0;
	public static final int PRO = 1;
	public static final int SDK3 = 2;
	/**
	 * The codes are not contiguous: 3 is unused, so APPRAISALS is 4.
	 */
	public static final int APPRAISALS = 4;
	public static final int SELFSERVICE = 5;

	public static int getApplicationType() {
		return APPLICATION_TYPE;
	}

	/**
	 * Any int is accepted, including values that match no constant above.
	 */
	public static void setApplicationType(int APPLICATION_TYPE) {
		ApplicationType.APPLICATION_TYPE = APPLICATION_TYPE;
	}

	private static int APPLICATION_TYPE = ApplicationType.BASE;

	/**
	 * With source retention the compiler discards this marker annotation; it has no members and no
	 * declared targets.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface AppType{}

}
