/*
 * Checks that only an authenticationSuccess answer logs in and yields the cas:user text, while a
 * CAS failure or an HTML error page does not.
 */
package com.mirario.security.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirario.security.sso.auth.LoginUser;

import org.junit.Test;

public class LoginUserTest {
	/**
	 * The %s slot takes the inner elements; the cas prefix is bound to the namespace LoginUser
	 * matches.
	 */
	private static final String CAS = "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">%s</cas:serviceResponse>";

	@Test
	public void onlyAnAuthenticationSuccessLogsIn() {
		LoginUser success = new LoginUser(String.format(CAS,
				"<cas:authenticationSuccess><cas:user>alice</cas:user></cas:authenticationSuccess>"));
		assertTrue(success.isLogin());
		assertEquals("alice", success.getAccount());
		assertFalse(new LoginUser(String.format(CAS,
				"<cas:authenticationFailure code=\"INVALID_TICKET\">no</cas:authenticationFailure>")).isLogin());
		assertFalse(new LoginUser("<html><body>Service unavailable</body></html>").isLogin());
	}
}
