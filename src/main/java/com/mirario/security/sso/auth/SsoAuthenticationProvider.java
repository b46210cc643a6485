/*
 * Completes an SSO login on the local side: authenticate takes the principal of an incoming token,
 * looks up that account through the injected UserDetailService, and either returns a new
 * UsernamePasswordAuthentication or throws UsernameNotFoundException. No password or credential is
 * checked here; the account name alone decides. supports limits this provider to SsoAuthentication
 * and its subclasses. setUserDetailService must be called before authenticate.
 */
package com.mirario.security.sso.auth;

import org.beangle.commons.lang.Strings;
import org.beangle.security.auth.AuthenticationProvider;
import org.beangle.security.auth.UsernamePasswordAuthentication;
import org.beangle.security.core.Authentication;
import org.beangle.security.core.AuthenticationException;
import org.beangle.security.core.userdetail.UserDetail;
import org.beangle.security.core.userdetail.UserDetailService;
import org.beangle.security.core.userdetail.UsernameNotFoundException;

/**
 * 单点登陆认证提供者
 * 
 */
public class SsoAuthenticationProvider implements AuthenticationProvider {
	private UserDetailService userDetailService;

	/* (non-Javadoc)
	 * @see org.beangle.security.auth.AuthenticationProvider#authenticate(org.beangle.security.core.Authentication)
	 */
	@Override
	public Authentication authenticate(Authentication auth) throws AuthenticationException {

		// The principal must be non-null; for an SsoAuthentication it is the account name string.
		String name = auth.getPrincipal().toString();
		UserDetail user = userDetailService.loadDetail(name);
		if (user != null) {
			// The loaded UserDetail becomes the new principal in place of the plain name string.
			return createSuccessAuthentication(user, auth, user);
		}
		throw new UsernameNotFoundException(Strings.concat("user ", name, " not found in system"));
	}

	protected Authentication createSuccessAuthentication(Object principal,
			Authentication authentication, UserDetail user) {
		UsernamePasswordAuthentication result = new UsernamePasswordAuthentication(principal,
				authentication.getCredentials(), null);
		result.setDetails(authentication.getDetails());
		return result;
	}

	/* (non-Javadoc)
	 * @see org.beangle.security.auth.AuthenticationProvider#supports(java.lang.Class)
	 */
	@Override
	public boolean supports(Class<? extends Authentication> auth) {
		return SsoAuthentication.class.isAssignableFrom(auth);
	}

	public void setUserDetailService(UserDetailService userDetailService) {
		this.userDetailService = userDetailService;
	}
}
