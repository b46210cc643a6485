/*
 * Tests two plug-in pieces without a server: SsoAuthenticationProvider, fed a lambda user service,
 * and the CAS addresses SsoWebHelperImpl builds from a request made by a dynamic proxy.
 */
package com.mirario.security.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mirario.security.sso.auth.SsoAuthentication;
import com.mirario.security.sso.auth.SsoAuthenticationProvider;
import com.mirario.security.sso.web.SsoWebHelperImpl;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.beangle.security.auth.UsernamePasswordAuthentication;
import org.beangle.security.core.userdetail.DefaultUserDetailBean;
import org.beangle.security.core.userdetail.UserDetail;
import org.junit.Test;

public class SsoPartsTest {
	@Test
	public void providerTakesSsoAuthenticationOnlyAndReturnsTheUserDetail() {
		UserDetail alice = new DefaultUserDetailBean("alice", "", Collections.emptyList());
		SsoAuthenticationProvider provider = new SsoAuthenticationProvider();
		// The lambda returns alice's bean only for alice; any other name gets null.
		provider.setUserDetailService(name -> "alice".equals(name) ? alice : null);
		assertTrue(provider.supports(SsoAuthentication.class));
		assertFalse(provider.supports(UsernamePasswordAuthentication.class));
		// assertSame shows the principal is the very object the user service returned.
		assertSame(alice, provider.authenticate(new SsoAuthentication("alice")).getPrincipal());
	}

	@Test
	public void casBasePathMovesAllThreeAddresses() throws Exception {
		// Methods not handled below return null; one with a primitive return type, as
		// getServerPort has, would then throw NullPointerException, so such methods must be
		// handled.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getScheme": return "http";
					case "getServerName": return "app.test";
					case "getServerPort": return 80;
					case "getContextPath": return "";
					// Only the ticket parameter has a value, ST-1, which the serviceValidate
					// address must carry.
					case "getParameter": return "ticket".equals(args[0]) ? "ST-1" : null;
					default: return null;
					}
				});
		SsoWebHelperImpl helper = new SsoWebHelperImpl();
		// This one setting moves login, serviceValidate and logout to the new host and path.
		helper.setCAS_BASE_PATH("http://sso.test/cas/");
		assertTrue(helper.getLoginUrl(request).startsWith("http://sso.test/cas/login?service="));
		assertTrue(helper.getServiceValidateUrl(request).startsWith("http://sso.test/cas/serviceValidate?ticket=ST-1&service="));
		// The logout service is the local login.action, with : as %3A and / as %2F; port 80 stays
		// in the address even though it is the http default.
		assertEquals("http://sso.test/cas/logout?service=http%3A%2F%2Fapp.test%3A80%2Flogin.action",
				helper.getLogoutUrl(request));
	}
}
