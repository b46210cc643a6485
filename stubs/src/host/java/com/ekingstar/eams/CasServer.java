/*
 * Login takes the account from a username query parameter, and a ticket presented for another
 * service gets code INVALID_TICKET in this stub, unlike CAS, which answers INVALID_SERVICE.
 */
package com.ekingstar.eams;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Stand-in for the CAS server: login, serviceValidate (CAS 2.0 answers) and logout under /cas/.
 * A ticket is good once, for the service it was issued to. No password is checked.
 */
public class CasServer extends HttpServlet {
	/** ticket -> {service, account} */
	private final Map<String, String[]> tickets = new ConcurrentHashMap<String, String[]>();

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String service = request.getParameter("service");
		String path = request.getPathInfo();
		if ("/login".equals(path)) {
			String username = request.getParameter("username");
			if (username == null || username.isEmpty()) {
				response.setContentType("text/html;charset=UTF-8");
				response.getWriter().append("<form><input type=\"hidden\" name=\"service\" value=\"")
						.append(StringEscapeUtils.escapeHtml4(service))
						.append("\">Account <input name=\"username\"> <button>Sign in</button></form>");
				return;
			}
			String ticket = "ST-" + UUID.randomUUID();
			tickets.put(ticket, new String[] { service, username });
			response.sendRedirect(service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
		} else if ("/serviceValidate".equals(path)) {
			String[] issued = tickets.remove(String.valueOf(request.getParameter("ticket")));
			response.setContentType("text/xml;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.append("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">");
			if (issued != null && issued[0].equals(service)) {
				out.append("<cas:authenticationSuccess><cas:user>")
						.append(StringEscapeUtils.escapeXml10(issued[1]))
						.append("</cas:user></cas:authenticationSuccess>");
			} else {
				out.append("<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket not recognized</cas:authenticationFailure>");
			}
			out.append("</cas:serviceResponse>");
		} else if ("/logout".equals(path)) {
			response.sendRedirect(service);
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}
