/*
 * Runs the sign-in paths over real HTTP against one Host server on a free port, which all tests
 * share, with CasServer issuing a ticket to whatever username a test names. Each test follows
 * redirects by hand, reading the Location header, and carries its session in the cookie field, so
 * the order of calls within a test matters. JUnit makes a fresh instance for each test, so each
 * test starts with no cookie and no session.
 */
package com.mirario.security.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ekingstar.eams.Host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;

import org.beangle.commons.io.IOs;
import org.beangle.security.auth.AccountExpiredException;
import org.beangle.security.auth.BadCredentialsException;
import org.beangle.security.auth.DisabledException;
import org.beangle.security.auth.LockedException;
import org.beangle.security.core.userdetail.DefaultUserDetailBean;
import org.beangle.security.core.userdetail.UserDetailService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The plug-in's jobs, through the host stand-in and the CAS stand-in on a free port */
public class SsoJobsTest {
	/**
	 * alice is the only known account, each of four names raises its own beangle failure, and any
	 * other name gets null, meaning the account does not exist.
	 */
	private static final UserDetailService USERS = name -> {
		if (name.equals("locked")) throw new LockedException("locked");
		if (name.equals("expired")) throw new AccountExpiredException("expired");
		if (name.equals("disabled")) throw new DisabledException("disabled");
		if (name.equals("failing")) throw new BadCredentialsException("store failed");
		return name.equals("alice") ? new DefaultUserDetailBean(name, "", Collections.emptyList()) : null;
	};
	private static Server server;
	private static String base;
	private String cookie;

	@BeforeClass
	public static void start() throws Exception {
		// With a null CAS base, the plug-in calls this same server's /cas/; 100 sessions leave
		// room for every sign-in in this class.
		server = Host.start(0, null, USERS, 100);
		base = root(server);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void notSignedInGoesToCasLoginWithBase64Target() throws IOException {
		String service = base + "sso/login.action?targetUrl=base64"
				+ java.util.Base64.getUrlEncoder().withoutPadding().encodeToString((base + "home.action").getBytes("UTF-8"));
		// The service carries the default target, home.action, as targetUrl=base64 followed by its
		// URL-safe unpadded Base64, and the whole service is URL-encoded once inside the login
		// query.
		assertEquals(base + "cas/login?service=" + enc(service), location(base + "sso/login.action"));
	}

	@Test
	public void goodTicketMarksSessionAndReturnsToTarget() throws IOException {
		// The &, = and ~ characters must come back unchanged through the query string and the CAS
		// service address; in URL-safe Base64, ~~~~~~ becomes fn5-fn5-, where the standard
		// alphabet gives + signs.
		String target = base + "home.action?a=1&b=x=y&c=~~~~~~";
		assertEquals(target, location(signIn(base, "alice", target)));
		// Once the session is signed in, the login action redirects straight to the target without
		// a CAS round trip.
		assertEquals(target, location(base + "sso/login.action?targetUrl=" + enc(target)));
		// The home page prints the session's SECURITY_USER_NAME, so this shows that the sign-in
		// stored alice in the session the cookie names.
		assertTrue(body(base + "home.action").contains("Home of alice"));
	}

	@Test
	public void unknownAccountIsNotLoggedIn() throws IOException {
		// CAS accepts eve, but the user service returns null, so the plug-in shows its not-found
		// message and the next line gets a fresh CAS redirect.
		assertTrue(body(signIn(base, "eve", null)).contains("账号在教务系统内不存在"));
		assertTrue(location(base + "sso/login.action").startsWith(base + "cas/login?"));
	}

	@Test
	public void localLoginFailuresShowTheirMessages() throws Exception {
		assertTrue(body(signIn(base, "locked", null)).contains("被锁定"));
		assertTrue(body(signIn(base, "expired", null)).contains("已过期"));
		assertTrue(body(signIn(base, "disabled", null)).contains("被禁用"));
		assertTrue(body(signIn(base, "failing", null)).contains("认证异常"));
		// A second server with maxSessions 0 makes the session controller throw
		// OvermaxSessionException on the first registration, since 0 >= 0.
		Server full = Host.start(0, null, USERS, 0);
		try {
			assertTrue(body(signIn(root(full), "alice", null)).contains("超过人数上限"));
		} finally {
			// Stopping in finally frees the second server even when the assertion fails.
			full.stop();
		}
	}

	@Test
	public void refusedTicketGoesThroughCasLogout() throws IOException {
		String casLogout = base + "cas/logout?service=" + enc(base + "login.action");
		assertEquals(casLogout, location(base + "sso/login.action?ticket=ST-unknown"));
		// A raw + in a query decodes to a space, so the ticket read is "ST-1 a", which CAS never
		// issued.
		assertEquals(casLogout, location(base + "sso/login.action?ticket=ST-1+a"));
		String back = signIn(base, "alice", null);
		assertEquals(base + "home.action", location(back));
		// Dropping the cookie starts a new session, so the replay cannot ride on a signed-in
		// session and must validate the ticket again, which CasServer removed on first use.
		cookie = null;
		assertEquals(casLogout, location(back));
	}

	@Test
	public void foreignOrRelativeTargetIsInvalid() throws IOException {
		// Both an absolute URL on another host and a bare path without scheme and host are
		// refused.
		for (String target : new String[] { "http://elsewhere.example/home.action", "/home.action" }) {
			assertTrue(body(base + "sso/login.action?targetUrl=" + enc(target)).contains("您访问的地址无效"));
		}
	}

	@Test
	public void logoutClearsFlagsThroughCasLogout() throws IOException {
		assertEquals(base + "home.action", location(signIn(base, "alice", null)));
		String casLogout = location(base + "logout.action");
		assertEquals(base + "cas/logout?service=" + enc(base + "login.action"), casLogout);
		// CasServer's logout redirects straight to its service parameter.
		assertEquals(base + "login.action", location(casLogout));
		// The same cookie now gets a CAS login redirect, so logout left the session signed out.
		assertTrue(location(base + "sso/login.action").startsWith(base + "cas/login?"));
	}

	/** Signs in at the CAS stand-in; returns the address CAS sends the user back to, with the ticket */
	private String signIn(String root, String account, String target) throws IOException {
		// The first hop gives the CAS login address with its service; adding username makes
		// CasServer issue a ticket and redirect back.
		String casLogin = location(root + "sso/login.action" + (target == null ? "" : "?targetUrl=" + enc(target)));
		// The CAS login address already holds ?service=, so username is joined with &.
		return location(casLogin + "&username=" + account);
	}

	private static String root(Server server) {
		// Port 0 binds a free port, which the connector reports only after the server has started.
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	private static String enc(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	private HttpURLConnection get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so each hop's Location can be checked.
		connection.setInstanceFollowRedirects(false);
		if (cookie != null) connection.setRequestProperty("Cookie", cookie);
		// Reading a header sends the request, so the Cookie header has to be set first.
		String setCookie = connection.getHeaderField("Set-Cookie");
		// Only name=value is kept; a response without Set-Cookie leaves the old cookie in place,
		// which is how the session carries across calls.
		if (setCookie != null) cookie = setCookie.split(";")[0];
		return connection;
	}

	private String location(String url) throws IOException {
		return get(url).getHeaderField("Location");
	}

	private String body(String url) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 4xx or 5xx answer makes getInputStream throw, which fails the test.
		try (InputStream in = get(url).getInputStream()) {
			IOs.copy(in, out);
		}
		return new String(out.toByteArray(), "UTF-8");
	}
}
