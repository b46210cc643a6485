/*
 * Parses a serviceValidate answer once, in the constructor, and keeps only two results: whether it
 * reports success and, if so, the account it names.
 */
package com.mirario.security.sso.auth;

import java.io.Serializable;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 单点登陆用户, built from the cas:serviceResponse that CAS's serviceValidate answers
 * 
 */
public class LoginUser implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String CAS_NS = "http://www.yale.edu/tp/cas";

	private boolean login;
	private String account;

	/**
	 * @param casUserInfoXml serviceValidate的应答
	 */
	public LoginUser(String casUserInfoXml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness getNamespaceURI gives null, so no answer could log in.
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(
					new InputSource(new StringReader(casUserInfoXml)));
			NodeList users = doc.getElementsByTagNameNS(CAS_NS, "user");
			// An authenticationFailure answer or a page outside the CAS namespace, such as an HTML
			// error page, fails here.
			login = CAS_NS.equals(doc.getDocumentElement().getNamespaceURI())
					&& doc.getElementsByTagNameNS(CAS_NS, "authenticationSuccess").getLength() > 0
					&& users.getLength() > 0;
			account = login ? users.item(0).getTextContent().trim() : null;
		} catch (Exception e) {
			// Null, empty or malformed text ends up here instead of throwing, and account stays
			// null.
			login = false;
		}
	}

	public boolean isLogin() {
		return login;
	}

	public String getAccount() {
		return account;
	}
}
