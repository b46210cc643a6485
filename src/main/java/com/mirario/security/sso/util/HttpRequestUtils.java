/*
 * Sends one blocking GET and returns the body decoded as UTF-8, whatever charset the server
 * declares; any status other than 200 becomes an IOException.
 */
package com.mirario.security.sso.util;

import com.mirario.security.sso.auth.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.beangle.commons.io.IOs;

/**
 * HTTP请求
 * 
 */
public class HttpRequestUtils {
	/** 阻塞式GET, 返回UTF-8文本 */
	public static String doGet(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("GET " + url + " answered " + conn.getResponseCode());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				IOs.copy(in, out);
			}
			return new String(out.toByteArray(), Constants.UTF_8);
		} finally {
			// Runs on both paths, so the connection is closed even when the status check throws.
			conn.disconnect();
		}
	}
}
