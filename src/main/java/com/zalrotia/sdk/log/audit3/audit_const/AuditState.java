package com.zalrotia.sdk.log.audit3.audit_const;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * State of Wi-Fi, GPS, cellular network, battery, phone, streaming. Can take next values:
 * 'active', 'inactive'.
 */
@Retention(RetentionPolicy.SOURCE)
@StringDef({AuditState.ACTIVE, AuditState.INACTIVE})
public @interface AuditState {
    // Same strings as the "inactive" defaults of the status fields in JSONAudit.
    String ACTIVE = "active";
    String INACTIVE = "inactive";
}
