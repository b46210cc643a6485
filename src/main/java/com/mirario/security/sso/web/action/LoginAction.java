/*
 * Entry action for single sign-on. index first rejects any target URL not on this server's host,
 * then redirects an already logged-in session, sends a ticketless request to the SSO login page,
 * or validates the ticket and logs the account in locally through doLogin. Local login passes an
 * SsoAuthentication to the security helper's authentication service, and only its success marks
 * the SSO session and runs homeAction.index before redirecting. Every branch writes or redirects
 * the response itself and returns null.
 */
package com.mirario.security.sso.web.action;

import com.ekingstar.eams.system.web.action.HomeAction;
import com.mirario.security.sso.auth.LoginUser;
import com.mirario.security.sso.auth.SsoAuthentication;
import com.mirario.security.sso.web.SsoWebHelper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.beangle.ems.web.action.SecurityActionSupport;
import org.beangle.security.auth.AccountExpiredException;
import org.beangle.security.auth.DisabledException;
import org.beangle.security.auth.LockedException;
import org.beangle.security.core.AuthenticationException;
import org.beangle.security.core.session.SessionException;
import org.beangle.security.core.userdetail.UsernameNotFoundException;

/**
 * 单点登陆入口
 * 
 */
public class LoginAction extends SecurityActionSupport {
	private SsoWebHelper ssoWebHelper;
	private HomeAction homeAction;
	
	public String index() throws IOException{
		HttpServletRequest request = getRequest();
		HttpServletResponse response = getResponse();
		HttpSession session = request.getSession();
		String targetUrl = ssoWebHelper.getTargetUrl(request);
		//防止网站地址被复制例如 ：http://www.baidu.com/sso/login.action?targetUrl=http://www.google.com/
		if(!isServerUrl(targetUrl, request)){
			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().append("<h2>").append("您好！您访问的地址无效，请重新登录").append("</h2>");
			response.flushBuffer();
			return null;
		}
		if (ssoWebHelper.isLogin(session)) {
			// An existing SSO session skips ticket validation entirely.
			response.sendRedirect(targetUrl);
		} else if (!ssoWebHelper.hasTicket(request)) {
			String loginUrl = ssoWebHelper.getLoginUrl(request);
			response.sendRedirect(loginUrl);
			return null;
		} else {
			LoginUser loginUser = ssoWebHelper.getLoginUser(request);
			// When LoginUser reports no login, the browser is sent to the SSO logout URL rather
			// than shown an error.
			if (loginUser.isLogin()) {
				String localLoginError = doLogin(loginUser, request);
				if (null == localLoginError) {
					// The session is marked only after local authentication succeeds, so a
					// rejected account is not treated as logged in by isLogin later.
					ssoWebHelper.login(loginUser, session);
					homeAction.index();
					response.sendRedirect(targetUrl);
				} else {
					response.setContentType("text/html;charset=UTF-8");
					response.getWriter().append("<h2>").append(localLoginError).append("</h2>");
					response.flushBuffer();
				}
			} else {
				response.sendRedirect(ssoWebHelper.getLogoutUrl(request));
			}
		}
		return null;
	}
	
	/**
	 * 本地登录
	 * 
	 * @param loginUser
	 * @param request
	 * @return 登录失败时的提示信息，成功时为null
	 */
	protected String doLogin(LoginUser loginUser, HttpServletRequest request) throws IOException {
		String username = loginUser.getAccount();
		SsoAuthentication auth = new SsoAuthentication(username);
		HttpServletResponse response=getResponse();
		response.setContentType("text/html;charset=UTF-8");
		try {
			// The specific account failures are caught before the general AuthenticationException,
			// so each maps to its own message.
			securityHelper.getAuthenticationService().login(request, auth);
		} catch (UsernameNotFoundException e) {
			return "您好！您的账号在教务系统内不存在，请联系教务处处理";
		} catch (LockedException e) {
			return "您好！您的账号在教务系统内被锁定，请联系教务处处理";
		} catch (AccountExpiredException e) {
			return "您好！您的账号在教务系统内已过期，请联系教务处处理";
		} catch (DisabledException e) {
			return "您好！您的账号在教务系统内被禁用，请联系教务处处理";
		} catch (SessionException e) {
			return "您好！当前访问人数过多，已超过人数上限，请耐心等待...";
		} catch (AuthenticationException e) {
			// Only the general case is logged, with its full stack trace, to the servlet context
			// log.
			request.getServletContext().log(ExceptionUtils.getStackTrace(e));
			return "您好！当前服务访问认证异常正在修复中，请耐心等待...";
		}
		return null;
	}

	private boolean isServerUrl(String url, HttpServletRequest request) {
		if (url == null) {
			return false;
		}
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			String host = uri.getHost();
			// Relative URLs have no scheme and fail, and the port is not compared; with server
			// name x, an http or https URL on host X passes, while /a or a URL on host y fails.
			return scheme != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& host != null && host.equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	public void setSsoWebHelper(SsoWebHelper ssoWebHelper) {
		this.ssoWebHelper = ssoWebHelper;
	}

	public void setHomeAction(HomeAction homeAction) {
		this.homeAction = homeAction;
	}
}
