package com.zalrotia.sdk.log.audit3.audit_const;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Type of device network connection. Can take next values: 'WIFI', 'NONE', 'CELLULAR'
 */
@Retention(RetentionPolicy.SOURCE)
@StringDef({AuditNetworkType.WIFI, AuditNetworkType.NONE, AuditNetworkType.CELLULAR})
public @interface AuditNetworkType {
    // Network type strings are uppercase, unlike the other audit constants.
    String WIFI = "WIFI";
    String NONE = "NONE";
    String CELLULAR = "CELLULAR";
}
