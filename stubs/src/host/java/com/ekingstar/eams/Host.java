package com.ekingstar.eams;

import com.ekingstar.eams.system.web.action.HomeAction;
import com.mirario.security.sso.SsoModule;
import com.mirario.security.sso.auth.SsoAuthenticationProvider;
import com.mirario.security.sso.web.SsoWebHelperImpl;
import com.mirario.security.sso.web.action.LoginAction;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.beangle.commons.bean.PropertyUtils;
import org.beangle.commons.inject.bind.BeanConfig.Definition;
import org.beangle.commons.inject.bind.BeanConfig.ReferenceValue;
import org.beangle.commons.lang.Option;
import org.beangle.ems.web.action.SecurityActionSupport;
import org.beangle.ems.web.helper.SecurityHelper;
import org.beangle.security.auth.AuthenticationDetailsSource;
import org.beangle.security.auth.AuthenticationProvider;
import org.beangle.security.auth.ProviderManager;
import org.beangle.security.core.Authentication;
import org.beangle.security.core.session.OvermaxSessionException;
import org.beangle.security.core.session.SessionController;
import org.beangle.security.core.session.SessionRegistry;
import org.beangle.security.core.session.Sessioninfo;
import org.beangle.security.core.session.impl.MemSessionRegistry;
import org.beangle.security.core.session.impl.SimpleSessioninfoBuilder;
import org.beangle.security.core.userdetail.DefaultUserDetailBean;
import org.beangle.security.core.userdetail.UserDetailService;
import org.beangle.security.web.auth.AuthenticationServiceImpl;
import org.beangle.security.web.auth.WebAuthenticationDetailsSource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for the host web application that loads this plug-in: it creates the plug-in's classes,
 * joins them as the host's container does, and serves them under Jetty on localhost beside the CAS
 * stand-in. Settings (system properties): host.port (8080), cas.base (this server's /cas/),
 * host.accounts (the local accounts, "alice,bob"), host.maxSessions (100).
 */
public class Host extends HttpServlet {
	private final SsoWebHelperImpl ssoWebHelper = new SsoWebHelperImpl();
	private final LoginAction loginAction = new LoginAction();

	public static void main(String[] args) throws Exception {
		final Set<String> accounts = new HashSet<String>(Arrays.asList(System.getProperty(
				"host.accounts", "alice,bob").split(",")));
		start(Integer.getInteger("host.port", 8080), System.getProperty("cas.base"),
				name -> accounts.contains(name) ? new DefaultUserDetailBean(name, "", Collections.emptyList()) : null,
				Integer.getInteger("host.maxSessions", 100)).join();
	}

	/** Serves the host on localhost:port (0 takes a free port); a null casBase is this server's /cas/ */
	public static Server start(int port, String casBase, UserDetailService users, int maxSessions)
			throws Exception {
		Host host = new Host(users, maxSessions);
		Server server = new Server(new InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(host), "*.action");
		context.addServlet(new ServletHolder(new CasServer()), "/cas/*");
		server.setHandler(context);
		server.start();
		host.ssoWebHelper.setCAS_BASE_PATH(casBase != null ? casBase : "http://localhost:"
				+ ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/cas/");
		return server;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Host(UserDetailService users, final int maxSessions) throws Exception {
		SsoAuthenticationProvider provider = new SsoAuthenticationProvider();
		provider.setUserDetailService(users);
		ProviderManager providerManager = new ProviderManager();
		providerManager.setProviders(Collections.<AuthenticationProvider> singletonList(provider));
		providerManager.init();
		MemSessionRegistry sessionRegistry = new MemSessionRegistry();
		sessionRegistry.setSessioninfoBuilder(new SimpleSessioninfoBuilder());
		sessionRegistry.setController(new SessionController() {
			public boolean onRegister(Authentication auth, String sessionId, SessionRegistry registry) {
				if (registry.count() >= maxSessions) throw new OvermaxSessionException(maxSessions);
				return true;
			}

			public void onLogout(Sessioninfo info) {
			}

			public void stat() {
			}

			public int getMaxSessions(Authentication auth) {
				return maxSessions;
			}

			public Option<Short> getInactiveInterval(Authentication auth) {
				return Option.none();
			}
		});
		sessionRegistry.init();
		AuthenticationServiceImpl authenticationService = new AuthenticationServiceImpl(providerManager);
		authenticationService.setAuthenticationDetailsSource((AuthenticationDetailsSource) new WebAuthenticationDetailsSource());
		authenticationService.setSessionRegistry(sessionRegistry);
		SecurityHelper securityHelper = new SecurityHelper();
		securityHelper.setAuthenticationService(authenticationService);
		// autowired by the host's container
		loginAction.setSsoWebHelper(ssoWebHelper);
		loginAction.setSecurityHelper(securityHelper);
		// SsoModule's definitions, applied as the host's container does
		Map<String, Object> beans = new HashMap<String, Object>();
		for (Object bean : new Object[] { loginAction, new HomeAction(), ssoWebHelper, securityHelper }) {
			beans.put(bean.getClass().getName(), bean);
		}
		for (Definition definition : new SsoModule().getConfig().getDefinitions()) {
			for (Map.Entry<String, Object> property : definition.getProperties().entrySet()) {
				Object value = property.getValue();
				PropertyUtils.setProperty(beans.get(definition.clazz.getName()), property.getKey(),
						value instanceof ReferenceValue ? beans.get(((ReferenceValue) value).ref) : value);
			}
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getServletPath();
		if ("/sso/login.action".equals(path)) {
			SecurityActionSupport.setCurrent(request, response);
			loginAction.index();
		} else if ("/logout.action".equals(path)) {
			ssoWebHelper.logout(request.getSession());
			response.sendRedirect(ssoWebHelper.getLogoutUrl(request));
		} else if ("/home.action".equals(path) || "/login.action".equals(path)) {
			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().append("/home.action".equals(path) ? "<h2>Home of "
					+ StringEscapeUtils.escapeHtml4(String.valueOf(request.getSession().getAttribute(
							"SECURITY_USER_NAME"))) + "</h2>" : "<h2>Local login page</h2>");
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}
