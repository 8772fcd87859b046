/*
 * Records mobile connectivity events in the audit named by AUDIT_NAME through Audit.add: streaming
 * start and stop, speed tests, quality changes, VOIP and phone calls, snapshots, and background or
 * foreground moves. Every public method first calls isPerformConnectivityAudit, so an entry is
 * written only when the server setting exists and turns connectivity auditing on. Events that need
 * only a type go through addAuditEvent. Stopping a stream, speed tests and quality changes build
 * their own JSONAudit with extra message, reason or quality fields.
 */
package com.zalrotia.sdk.log.audit3.mobile;

import com.zalrotia.sdk.exceptions.LvgSettingIsNull;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.singletons.CommonSingleton;

public class AuditMobileConnectivityLog {

    private static final String AUDIT_NAME = "mobile-connectivity-audit";

    public static void startStream() {
        addAuditEvent(AuditMobileConnectivityType.START_STREAM);
    }

    public static void stopStream(String message) {
        if (isPerformConnectivityAudit()) {
            // The stop entry carries the caller's message along with its type.
            Audit.add(JSONAudit.create().type(AuditMobileConnectivityType.STOP_STREAM).message(message), AUDIT_NAME);
        }
    }

    public static void speedTest(String message, String qualityResult) {
        if (isPerformConnectivityAudit()) {
            // Each speed-test entry always gets the literal "1" for connectToWOWZAServer, plus the
            // caller's message and quality result.
            Audit.add(JSONAudit.create().type(AuditMobileConnectivityType.SPEED_TEST).message(message)
                    .connectToWOWZAServer("1")
                    .qualityResult(qualityResult), AUDIT_NAME);
        }
    }

    public static void adjustStream(String reason) {
        if (isPerformConnectivityAudit()) {
            // The message text is fixed here, so only the reason tells one quality change from
            // another.
            Audit.add(JSONAudit.create().type(AuditMobileConnectivityType.ADJUST_BROADCAST_QUALITY)
                    .message("Adjusting streaming quality")
                    .reason(reason)
                    , AUDIT_NAME);
        }
    }

    public static void startVOIPCall() {
        addAuditEvent(AuditMobileConnectivityType.START_VOIP_CALL);
    }

    public static void stopVOIPCall() {
        addAuditEvent(AuditMobileConnectivityType.STOP_VOIP_CALL);
    }

    public static void takeSnapshot() {
        addAuditEvent(AuditMobileConnectivityType.TAKE_SNAPSHOT);
    }

    public static void enterToBackground() {
        addAuditEvent(AuditMobileConnectivityType.ENTER_BACKGROUND);
    }

    public static void enterToForeground() {
        addAuditEvent(AuditMobileConnectivityType.ENTER_FOREGROUND);
    }

    public static void startPhoneCall() {
        addAuditEvent(AuditMobileConnectivityType.START_PHONE_CALL);
    }

    public static void stopPhoneCall() {
        addAuditEvent(AuditMobileConnectivityType.STOP_PHONE_CALL);
    }

    /**
     * The argument is expected to be one of the AuditMobileConnectivityType strings, and the entry
     * gets no field besides the type.
     */
    private static void addAuditEvent(String auditMobileConnectivityType) {
        if (isPerformConnectivityAudit()) {
            Audit.add(JSONAudit.create().type(auditMobileConnectivityType),
                    AUDIT_NAME);
        }
    }

    /**
     * Returns false when the server setting is null, when its flag is off, or when
     * LvgSettingIsNull is thrown. That exception is swallowed, so a missing setting turns auditing
     * off quietly instead of reaching the caller.
     */
    private static boolean isPerformConnectivityAudit() {
        boolean isCan = false;
        try {
            if (CommonSingleton.getInstance().getServerSetting() != null &&
                    CommonSingleton.getInstance().getServerSetting().isPerformConnectivityAudit()) {
                isCan = true;

            }
        } catch (LvgSettingIsNull e) {
        }
        return isCan;
    }
}
