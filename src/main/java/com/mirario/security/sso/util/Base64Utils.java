package com.mirario.security.sso.util;

import com.mirario.security.sso.auth.Constants;

import java.util.Base64;

/**
 * BASE64编码, URL-safe so that the text survives a query string
 * 
 */
public class Base64Utils {
	public static String encodeBase64Str(String str) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(str.getBytes(Constants.UTF_8));
	}

	public static String decodeBase64Str(String str) {
		return new String(Base64.getUrlDecoder().decode(str), Constants.UTF_8);
	}
}
