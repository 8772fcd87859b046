/*
 * Role strings for participants, with the annotation itself dropped after compilation.
 */
package restmodule.models.webrtc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface WebRTCRoles {
    String ROLE_PUBLISHER = "publisher";
    String ROLE_SIP = "sip";
}
