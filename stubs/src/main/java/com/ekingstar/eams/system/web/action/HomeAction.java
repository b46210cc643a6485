package com.ekingstar.eams.system.web.action;

/**
 * Stand-in for the host application's home page action, which this plug-in calls after a local
 * login. The host's own class renders its home page; this one only names the result.
 */
public class HomeAction {
	public String index() {
		return "index";
	}
}
