/*
 * A pre-authenticated token that carries only the SSO account name, matched by
 * SsoAuthenticationProvider.supports.
 */
package com.mirario.security.sso.auth;

import org.beangle.security.web.auth.preauth.PreauthAuthentication;

/**
 * 单点登陆认证信息
 * 
 */
public class SsoAuthentication extends PreauthAuthentication {
	
	 /**
	   * @param principal 登陆账号
	   */
	  public SsoAuthentication(Object principal) {
	    super(principal);
	  }
}
