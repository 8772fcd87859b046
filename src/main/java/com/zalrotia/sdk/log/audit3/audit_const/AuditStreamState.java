/*
 * String constants for the streaming state of an audit record, with lint-only checking through
 * @StringDef.
 */
package com.zalrotia.sdk.log.audit3.audit_const;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SOURCE retention means the annotation is gone after compilation, so no runtime code can check
 * it.
 */
@Retention(RetentionPolicy.SOURCE)
@StringDef({AuditStreamState.STREAMING_QUALITY_LOW, AuditStreamState.STREAMING_QUALITY_MEDIUM,
        AuditStreamState.STREAMING_QUALITY_HIGH, AuditStreamState.STREAMING_INACTIVE})
public @interface AuditStreamState {
    // The three quality levels run low, medium and high, and STREAMING_INACTIVE covers the case of
    // no stream.
    String STREAMING_QUALITY_LOW = "streaming_quality_low";
    String STREAMING_QUALITY_MEDIUM = "streaming_quality_medium";
    String STREAMING_QUALITY_HIGH = "streaming_quality_high";
    String STREAMING_INACTIVE = "streaming_inactive";
}
