/*
 * Names the kind of object an audit event refers to, stored through JSONAudit.objectType() as
 * "item_type". @StringDef with SOURCE retention gives lint-only checking.
 */
package com.zalrotia.sdk.log.audit3.audit_const;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Object to which the event belongs. Such as 'ticket', 'RefCode', 'user', 'Video', etc.
 */
@Retention(RetentionPolicy.SOURCE)
@StringDef({AuditObjectType.TICKET, AuditObjectType.REF_CODE, AuditObjectType.USER,
        AuditObjectType.VIDEO, AuditObjectType.DEMONSTRATION, AuditObjectType.PHOTO,
        AuditObjectType.AUDIO, AuditObjectType.SPEED_TEST})
public @interface AuditObjectType {
    String TICKET = "ticket";
    // The strings are sent exactly as written, so "RefCode", "Video" and "Demonstration" keep
    // their capitals while the others are lowercase.
    String REF_CODE = "RefCode";
    String USER = "user";
    String VIDEO = "Video";
    String DEMONSTRATION = "Demonstration";
    String PHOTO = "photo";
    String AUDIO = "audio";
    String SPEED_TEST = "speedtest";
}
