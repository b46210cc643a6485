/*
 * Wraps commons-lang3's toBoolean; null and unrecognised text give false.
 */
package com.mirario.security.sso.util;

public class BooleanUtils {
	public static boolean toBoolean(String str) {
		return org.apache.commons.lang3.BooleanUtils.toBoolean(str);
	}
}
