/*
 * Lists the event names written to JSONAudit's "event" field through eventType(). @StringDef lets
 * Android lint check String fields and parameters annotated with @AuditEventType against this set,
 * and SOURCE retention drops the annotation after compilation, leaving only the constant strings.
 */
package com.zalrotia.sdk.log.audit3.audit_const;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Event, which occurred. Such as 'get_url', 'create', 'update', 'delete', 'cancel', 'upload', etc.
 */
@StringDef({AuditEventType.GET_URL,
        AuditEventType.CREATE,
        AuditEventType.UPDATE,
        AuditEventType.DELETE,
        AuditEventType.CANCEL,
        AuditEventType.UPLOAD,
        AuditEventType.FINISH,
        AuditEventType.START,
        AuditEventType.STOP,
        AuditEventType.VIEW,
        AuditEventType.USE,
        AuditEventType.SIGN_IN,
        AuditEventType.SIGN_OUT,
        AuditEventType.CALL_START,
        AuditEventType.CALL_END,
        AuditEventType.BACKUP_START,
        AuditEventType.BACKUP_STOP,
        AuditEventType.BACKUP_ERROR,
        AuditEventType.BACKUP_CANCEL,
        AuditEventType.SPEED_TEST_START,
        AuditEventType.SPEED_TEST_STOP,
        AuditEventType.SPEED_TEST_CANCEL,
})
@Retention(RetentionPolicy.SOURCE)
public @interface AuditEventType {
    // Generic actions on an object. The object's kind goes separately into AuditObjectType.
    String GET_URL = "get_url";
    String CREATE = "create";
    String UPDATE = "update";
    String DELETE = "delete";
    String CANCEL = "cancel";
    String UPLOAD = "upload";
    String FINISH = "finish";
    // STOP is declared before START, but lint checks membership only, so the order of the
    // constants has no effect.
    String STOP = "stop";
    String START = "start";
    String VIEW = "view";
    String USE = "use";
    // Session events for the signed-in user.
    String SIGN_IN = "sign_in";
    String SIGN_OUT = "sign_out";
    // Call start and end. JSONAudit records the current VoIP and phone-call state on its own
    // separately.
    String CALL_START = "call_start";
    String CALL_END = "call_end";
    // Backup events share the "backup_" prefix, which is followed by the phase.
    String BACKUP_START = "backup_start";
    String BACKUP_STOP = "backup_stop";
    String BACKUP_ERROR = "backup_error";
    String BACKUP_CANCEL = "backup_cancel";
    // The values spell "speedtest" as one word even though the constant names split it, matching
    // AuditObjectType.SPEED_TEST.
    String SPEED_TEST_START = "speedtest_start";
    String SPEED_TEST_STOP = "speedtest_stop";
    String SPEED_TEST_CANCEL = "speedtest_cancel";
}
