/*
 * Source-only annotation marking Strings that hold one of the two audit type values declared here.
 */
package com.zalrotia.sdk.log.audit3;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AuditType {
    public static final String MOBILE_AUDIT = "mobile-audit";
    public static final String MOBILE_CONNECTIVITY_AUDIT = "mobile-connectivity-audit";
}
