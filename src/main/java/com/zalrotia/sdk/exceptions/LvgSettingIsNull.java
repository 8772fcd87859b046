/*
 * Unchecked exception that always carries the fixed critical-error text, which is also public as
 * EXCEPTION_TEXT.
 */
package com.zalrotia.sdk.exceptions;

public class LvgSettingIsNull extends RuntimeException {

    public static final String EXCEPTION_TEXT = "Critical error! Setting is empty or null.";

    public LvgSettingIsNull() {
        super(EXCEPTION_TEXT);
    }
}
