/*
 * Registers LoginAction in the container and injects the HomeAction bean into its homeAction
 * property.
 */
package com.mirario.security.sso;

import com.ekingstar.eams.system.web.action.HomeAction;
import com.mirario.security.sso.web.action.LoginAction;

import org.beangle.commons.inject.bind.AbstractBindModule;

public class SsoModule extends AbstractBindModule {
	@Override
	protected void doBinding() {
		bind(LoginAction.class).property("homeAction", ref(HomeAction.class));
	}
}
