/*
 * Checks that a tenant plugin can supply an authentication of its own subclass, and that the
 * logged-out menu then lists only that login, tenant creation and forgotten password.
 * OwnAuthenticationLisheane adds an anonymous TenantPlugin whose createAuthentication returns
 * OwnAuthentication. The test installs this application before it opens a JsonSession.
 */
package lish;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import lish.frontend.common.ForgotPasswordAction;

import org.junit.jupiter.api.Test;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.security.Authentication;
import org.minimalj.security.UserPasswordAuthentication;
import org.minimalj.security.model.UserData;

/**
 * The logged-out menu of a multi-tenant installation whose plugin hands in an authentication of
 * its own type: it offers no demo login.
 */
public class LisheaneOwnAuthenticationTest {

	public static class OwnAuthentication extends UserPasswordAuthentication {
		private static final long serialVersionUID = 1L;

		@Override
		protected UserData retrieveUser(String userName) {
			// No user name is ever found, so no login with this authentication can succeed; the
			// test only needs its type.
			return null;
		}
	}

	public static class OwnAuthenticationLisheane extends Lisheane {
		public OwnAuthenticationLisheane() {
			plugins.add(new LisheaneMultiTenantTest.TenantPlugin() {
				@Override
				public Authentication createAuthentication() {
					return new OwnAuthentication();
				}
			});
		}
	}

	@Test
	public void loggedOutMenuOffersNoDemoLogin() {
		// The demo credentials are set, so the expected menu below shows that they add no entry
		// with this authentication.
		System.setProperty("DemoUser", "Demo");
		System.setProperty("DemoPassword", "demo12");
		Application.setInstance(new OwnAuthenticationLisheane());
		JsonSession session = new JsonSession();
		Authentication authentication = Backend.getInstance().getAuthentication();
		assertInstanceOf(OwnAuthentication.class, authentication);

		String createTenant = new LisheaneMultiTenantTest.TenantCreator().getName();
		// The expected order is login action, tenant creation, then forgotten password.
		assertEquals(List.of(authentication.getLoginAction().getName(), createTenant, new ForgotPasswordAction().getName()), LisheaneMultiTenantTest.navigation(session));
	}
}
