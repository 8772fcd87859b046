package com.zalrotia.sdk.log.audit3.audit_const;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Type of streaming quality. Can take next values: 'HD', 'MD', 'LD'
 */
@Retention(RetentionPolicy.SOURCE)
@StringDef({AuditStreamQualityType.HD, AuditStreamQualityType.MD, AuditStreamQualityType.LD})
public @interface AuditStreamQualityType {
    // Stream quality labels, sent as uppercase abbreviations.
    String HD = "HD";
    String MD = "MD";
    String LD = "LD";
}
