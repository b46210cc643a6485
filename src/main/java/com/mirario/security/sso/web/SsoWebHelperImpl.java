/*
 * Builds the URLs and session state for a redirect-based single sign-on round trip. getBasePath
 * and getTargetUrl feed getURLEncodeServiceUrl, whose result is the service parameter in both the
 * login redirect and the ticket validation call, so the validation service is rebuilt from the
 * targetUrl the SSO server sends back. getLoginUser fetches the validation response and wraps it
 * in a LoginUser; login and logout set or clear the session keys read by isLogin. All three server
 * endpoints derive from one base path.
 */
package com.mirario.security.sso.web;

import com.mirario.security.sso.auth.Constants;
import com.mirario.security.sso.auth.LoginUser;
import com.mirario.security.sso.util.Base64Utils;
import com.mirario.security.sso.util.BooleanUtils;
import com.mirario.security.sso.util.HttpRequestUtils;
import com.mirario.security.sso.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 单点登陆帮助类实现
 * 
 */
public class SsoWebHelperImpl implements SsoWebHelper {
	// 单点登陆基本路径
	private String CAS_BASE_PATH = "http://cas.example:9080/cas/";
	// 单点登陆校验地址
	private String CAS_VALIDATE_URL = CAS_BASE_PATH + "serviceValidate";
	// 单点登陆地址
	private String CAS_LOGIN_URL = CAS_BASE_PATH + "login";
	// 单点退出地址
	private String CAS_LOGOUT_URL = CAS_BASE_PATH + "logout";
	// 默认目标请求
	private String DEF_TARGET_URI = "home.action";
	// 单点登陆请求
	private String SSO_LOGIN_URI = "sso/login.action";
	// 登陆请求
	private String LOGIN_URI = "login.action";

	// 目标请求Key
	private String TARGET_URL_KEY = "targetUrl";
	// 登陆Key
	private String LOGIN_KEY = "isMirarioCasLogin";
	// 登陆用户Key
	private String LOGIN_USER_KEY = "mirarioCasLoginUser";
	// 校验票Key
	private String TICKET_KEY = "ticket";
	// service请求Key
	private String SERVICE_KEY = "service";
	// BASE64前缀
	private String BASE64_PREFIX = "base64";

	/* (non-Javadoc)
	 * @see com.mirario.security.sso.web.SsoWebHelper#isLogin(javax.servlet.http.HttpSession)
	 */
	@Override
	public boolean isLogin(HttpSession session) {
		// The attribute is turned into text first, so an absent attribute becomes "null" and the
		// Boolean true stored by login becomes "true" before BooleanUtils converts it.
		Object isLogin = session.getAttribute(LOGIN_KEY);
		return BooleanUtils.toBoolean(String.valueOf(isLogin));
	}

	/* (non-Javadoc)
	 * @see com.mirario.security.sso.web.SsoWebHelper#getBasePath(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public String getBasePath(HttpServletRequest request) {
		String path = request.getContextPath();
		// The port is always written, even a scheme default, and the trailing slash lets relative
		// URIs be appended: context /eams on port 8080 gives ...:8080/eams/, a root context gives
		// ...:8080/.
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
				+ path + "/";
	}

	/* (non-Javadoc)
	 * @see com.mirario.security.sso.web.SsoWebHelper#getTargetUrl(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public String getTargetUrl(HttpServletRequest request) {
		String basePath = getBasePath(request);
		String targetUrl = request.getParameter(TARGET_URL_KEY);
		// A missing or empty targetUrl falls back to the default URI under the base path,
		// home.action unless reconfigured.
		if (StringUtils.isEmpty(targetUrl)) {
			targetUrl = basePath + DEF_TARGET_URI;
		} else if (targetUrl.startsWith(BASE64_PREFIX)) {
			// A base64-prefixed value is the form getURLEncodeServiceUrl produces; the prefix is
			// stripped and the rest decoded, while any other value is returned unchanged.
			targetUrl = targetUrl.substring(BASE64_PREFIX.length());
			targetUrl = Base64Utils.decodeBase64Str(targetUrl);
		}
		return targetUrl;
	}

	/* (non-Javadoc)
	 * @see com.mirario.security.sso.web.SsoWebHelper#hasTicket(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public boolean hasTicket(HttpServletRequest request) {
		String ticket = request.getParameter(TICKET_KEY);
		return ticket != null && !StringUtils.isEmpty(ticket);
	}

	/* (non-Javadoc)
	 * @see com.mirario.security.sso.web.SsoWebHelper#getURLEncodeServiceUrl(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public String getURLEncodeServiceUrl(HttpServletRequest request)
			throws UnsupportedEncodingException {
		String targetUrl = getTargetUrl(request);
		String base64TargetUrl = Base64Utils.encodeBase64Str(targetUrl);

		String serviceUrlRoot = getBasePath(request) + SSO_LOGIN_URI;
		// The base64 prefix marks the value so getTargetUrl decodes it when the browser returns to
		// the SSO login URI.
		String serviceUrl = serviceUrlRoot + "?" + TARGET_URL_KEY + "=" + BASE64_PREFIX
				+ base64TargetUrl;
		// The whole service URL is encoded once more so it travels as a single query value in the
		// login and validate URLs.
		return URLEncoder.encode(serviceUrl, Constants.UTF_8_STR);
	}

	/* (non-Javadoc)
	 * @see com.mirario.security.sso.web.SsoWebHelper#getLoginUrl(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public String getLoginUrl(HttpServletRequest request) throws UnsupportedEncodingException {
		String encodeServiceUrl = getURLEncodeServiceUrl(request);
		return CAS_LOGIN_URL + "?" + SERVICE_KEY + "=" + encodeServiceUrl;
	}

	/* (non-Javadoc)
	 * @see com.mirario.security.sso.web.SsoWebHelper#getServiceValidateUrl(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public String getServiceValidateUrl(HttpServletRequest request)
			throws UnsupportedEncodingException {
		String encodeServiceUrl = getURLEncodeServiceUrl(request);
		// LoginAction calls this only after hasTicket; without a ticket String.valueOf would send
		// the text null.
		Object ticket = request.getParameter(TICKET_KEY);
		return CAS_VALIDATE_URL + "?" + TICKET_KEY + "="
				+ URLEncoder.encode(String.valueOf(ticket), Constants.UTF_8_STR)
				+ "&" + SERVICE_KEY + "=" + encodeServiceUrl;
	}

	/* (non-Javadoc)
	 * @see com.mirario.security.sso.web.SsoWebHelper#getLoginUser(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public LoginUser getLoginUser(HttpServletRequest request) throws IOException {
		String serviceValidateUrl = getServiceValidateUrl(request);
		// The validation request goes through HttpRequestUtils.doGet, and its response text is
		// what LoginUser receives.
		String casUserInfoXml = HttpRequestUtils.doGet(serviceValidateUrl);
		return new LoginUser(casUserInfoXml);
	}

	/* (non-Javadoc)
	 * @see com.mirario.security.sso.web.SsoWebHelper#getLogoutUrl(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public String getLogoutUrl(HttpServletRequest request) throws UnsupportedEncodingException {
		String loginUrlRoot = getBasePath(request) + LOGIN_URI;
		String encodeLoginUrlRoot = URLEncoder.encode(loginUrlRoot, Constants.UTF_8_STR);
		// The service given on logout is the local login URI, not the target URL.
		return CAS_LOGOUT_URL + "?" + SERVICE_KEY + "=" + encodeLoginUrlRoot;
	}

	/* (non-Javadoc)
	 * @see com.mirario.security.sso.web.SsoWebHelper#login(com.mirario.security.sso.auth.LoginUser, javax.servlet.http.HttpSession)
	 */
	@Override
	public void login(LoginUser loginUser, HttpSession session) {
		session.setAttribute(LOGIN_KEY, true);
		session.setAttribute(LOGIN_USER_KEY, loginUser);
		// Also records the account name under SECURITY_USER_NAME alongside the two SSO keys.
		session.setAttribute("SECURITY_USER_NAME", loginUser.getAccount());
	}

	/* (non-Javadoc)
	 * @see com.mirario.security.sso.web.SsoWebHelper#logout(javax.servlet.http.HttpSession)
	 */
	@Override
	public void logout(HttpSession session) {
		session.removeAttribute(LOGIN_KEY);
		session.removeAttribute(LOGIN_USER_KEY);
	}

	/**
	 * @param cAS_BASE_PATH the cAS_BASE_PATH to set
	 */
	public void setCAS_BASE_PATH(String cAS_BASE_PATH) {
		// The endpoint URLs were built by field initializers from the default base, so they must
		// be rebuilt here; the base needs a trailing slash because names are appended directly.
		CAS_BASE_PATH = cAS_BASE_PATH;
		CAS_VALIDATE_URL = CAS_BASE_PATH + "serviceValidate";
		CAS_LOGIN_URL = CAS_BASE_PATH + "login";
		CAS_LOGOUT_URL = CAS_BASE_PATH + "logout";
	}

	public void setDEF_TARGET_URI(String dEF_TARGET_URI) {
		DEF_TARGET_URI = dEF_TARGET_URI;
	}

	public void setSSO_LOGIN_URI(String sSO_LOGIN_URI) {
		// The service URL points here, so this must stay mapped to the action that handles
		// returning tickets.
		SSO_LOGIN_URI = sSO_LOGIN_URI;
	}

	public void setLOGIN_URI(String lOGIN_URI) {
		LOGIN_URI = lOGIN_URI;
	}
}
