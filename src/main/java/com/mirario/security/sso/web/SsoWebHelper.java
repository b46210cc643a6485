package com.mirario.security.sso.web;

import com.mirario.security.sso.auth.LoginUser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 单点登陆帮助类
 * 
 */
public interface SsoWebHelper {
	/** 是否已经登陆 */
	public boolean isLogin(HttpSession session);
	/** 获得基本路径(带最后一个斜杠) */
	public String getBasePath(HttpServletRequest request);
	/** 获取目标请求 */
	public String getTargetUrl(HttpServletRequest request);
	/** 是否包含票 */
	public boolean hasTicket(HttpServletRequest request);
	/** 获取重定向的地址 */
	public String getURLEncodeServiceUrl(HttpServletRequest request)
			throws UnsupportedEncodingException;

	/** 获取单点登陆地址 */
	public String getLoginUrl(HttpServletRequest request)
			throws UnsupportedEncodingException;
	/** 获取校验地址 */
	public String getServiceValidateUrl(HttpServletRequest request)
			throws UnsupportedEncodingException;
	/** 获取当前登陆用户 */
	public LoginUser getLoginUser(HttpServletRequest request) throws IOException;
	/** 获取退出地址 */
	public String getLogoutUrl(HttpServletRequest request) throws UnsupportedEncodingException;
	/** 登陆 */
	public void login(LoginUser loginUser, HttpSession session);
	/** 退出登陆 */
	public void logout(HttpSession session);
}
