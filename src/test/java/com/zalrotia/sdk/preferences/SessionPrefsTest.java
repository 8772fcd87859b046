/*
 * Saves a Session with every field set through SessionPrefs, reads it back field by field, then
 * clears it. The test relies on a fresh preference store at its start, since it first asserts that
 * no session exists.
 */
package com.zalrotia.sdk.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrotia.sdk.LvgApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

import restmodule.models.Session;

/**
 * The REST header interceptors send what the login saved, and nothing once signed out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LvgApplication.class)
public class SessionPrefsTest {

    @Test
    public void savedSessionIsReadBackUntilCleared() {
        assertFalse(SessionPrefs.isSession());
        Session session = new Session();
        session.setId(7);
        session.setEmail("ann@example.com");
        session.setToken("token-1");
        session.setSelfServiceAuthKey("ss-key");
        session.setSelfServiceAuthToken("ss-token");
        // The millisecond part 123 checks that the expiry survives at full millisecond precision
        // rather than being cut to whole seconds.
        session.setSelfServiceAuthExpiredAt(new Date(1_700_000_000_123L));
        SessionPrefs.saveSession(session);

        Session stored = SessionPrefs.getSession();
        assertTrue(SessionPrefs.isSession());
        assertEquals(Integer.valueOf(7), stored.getId());
        assertEquals("ann@example.com", stored.getEmail());
        assertEquals("token-1", stored.getToken());
        assertEquals("ss-key", stored.getSelfServiceAuthKey());
        assertEquals("ss-token", stored.getSelfServiceAuthToken());
        assertEquals(1_700_000_000_123L, stored.getSelfServiceAuthExpiredAt().getTime());

        // After clear, getSession returns null rather than an empty Session, and isSession agrees.
        SessionPrefs.clear();
        assertNull(SessionPrefs.getSession());
        assertFalse(SessionPrefs.isSession());
    }
}
