package com.zalrotia.sdk.log.audit3.audit_const;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Audit level determine the source/scope of the event source.
 * Can be 'system', 'tenant', or 'debug'.
 */
@Retention(RetentionPolicy.SOURCE)
@StringDef({AuditLevel.SYSTEM, AuditLevel.TENANT, AuditLevel.DEBUG})
public @interface AuditLevel {
    // Values for level, giving the scope the event belongs to.
    String SYSTEM = "system";
    String TENANT = "tenant";
    String DEBUG = "debug";
}
