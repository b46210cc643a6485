package org.beangle.ems.web.helper;

import org.beangle.security.web.auth.AuthenticationService;

/**
 * Stand-in for the host application's security helper: it holds beangle's AuthenticationService.
 */
public class SecurityHelper {
	private AuthenticationService authenticationService;

	public AuthenticationService getAuthenticationService() {
		return authenticationService;
	}

	public void setAuthenticationService(AuthenticationService authenticationService) {
		this.authenticationService = authenticationService;
	}
}
