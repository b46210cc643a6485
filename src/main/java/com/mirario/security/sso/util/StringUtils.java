/*
 * Wraps commons-lang3's isEmpty: true for null or "", false for text of spaces.
 */
package com.mirario.security.sso.util;

public class StringUtils {
	public static boolean isEmpty(String str) {
		return org.apache.commons.lang3.StringUtils.isEmpty(str);
	}
}
