/*
 * Holds the UTF-8 charset name and Charset for shared use.
 */
package com.mirario.security.sso.auth;

import java.nio.charset.Charset;

public interface Constants {
	public static final String UTF_8_STR = "UTF-8";
	public static final Charset UTF_8 = Charset.forName(UTF_8_STR);
}
