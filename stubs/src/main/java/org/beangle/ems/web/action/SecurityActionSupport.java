package org.beangle.ems.web.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.beangle.ems.web.helper.SecurityHelper;

/**
 * Stand-in for the host application's base action. It hands out the request and response of the
 * current request thread, which whatever serves the request sets before it calls an action.
 */
public class SecurityActionSupport {
	private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();
	private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<HttpServletResponse>();

	protected SecurityHelper securityHelper;

	public static void setCurrent(HttpServletRequest request, HttpServletResponse response) {
		REQUEST.set(request);
		RESPONSE.set(response);
	}

	protected HttpServletRequest getRequest() {
		return REQUEST.get();
	}

	protected HttpServletResponse getResponse() {
		return RESPONSE.get();
	}

	public void setSecurityHelper(SecurityHelper securityHelper) {
		this.securityHelper = securityHelper;
	}
}
