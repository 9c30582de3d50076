/*
 * Checks that isAcceptableKey takes only an exact, case-sensitive match of the configured key and
 * refuses empty or null keys, whether or not a key is set.
 */
package com.privelor.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SessionManagerTest {

	@After
	public void tearDown() {
		// Clearing the property keeps the key from reaching other tests in the same JVM.
		System.clearProperty(SessionManager.ACCESS_KEY_PROPERTY);
	}

	@Test
	public void onlyTheConfiguredKeyIsAccepted() {
		assertFalse(SessionManager.isAcceptableKey(""));
		assertFalse(SessionManager.isAcceptableKey(null));
		System.setProperty(SessionManager.ACCESS_KEY_PROPERTY, "secret");
		assertTrue(SessionManager.isAcceptableKey("secret"));
		assertFalse(SessionManager.isAcceptableKey("Secret"));
		assertFalse(SessionManager.isAcceptableKey(""));
	}
}
