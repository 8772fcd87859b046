/*
 * Lists why streaming stopped, values fitting JSONAudit's "reason" field, with lint-only checking
 * through @StringDef.
 */
package com.zalrotia.sdk.log.audit3.audit_const;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Reason of stopping of streaming
 */
@Retention(RetentionPolicy.SOURCE)
@StringDef({AuditStopStreamReason.STOPPED_LOW_BANDWIDTH,
        AuditStopStreamReason.USER_STOPPED_STREAM,
        AuditStopStreamReason.INCREASE_QUALITY_TYPE,
        AuditStopStreamReason.DECREASE_QUALITY_TYPE})
public @interface AuditStopStreamReason {
    // Stopping because of low bandwidth is kept apart from a user stop and from a change of
    // quality type.
    String STOPPED_LOW_BANDWIDTH = "stopped_low_bandwidth";
    String USER_STOPPED_STREAM = "user_stopped_stream";
    String INCREASE_QUALITY_TYPE = "increase_quality_type";
    String DECREASE_QUALITY_TYPE = "decrease_quality_type";
}
