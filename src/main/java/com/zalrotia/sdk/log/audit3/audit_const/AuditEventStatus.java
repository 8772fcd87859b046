package com.zalrotia.sdk.log.audit3.audit_const;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The result status of the event. Can be `success`/`error`.
 */
@Retention(RetentionPolicy.SOURCE)
@StringDef({AuditEventStatus.SUCCESS, AuditEventStatus.ERROR})
public @interface AuditEventStatus {
    // Values for event_status; the source-retained annotation only checks them at compile time.
    String SUCCESS = "success";
    String ERROR = "error";
}
