/*
 * Starts the application with a plugin that hands in a repository switched to multi-tenant, a
 * subclass of the authentication and a tenant creator, then checks the menu shown before login.
 * The plugin's initBackend creates tenant 100 with the user Demo. The start sets the same login
 * and password as DemoUser and DemoPassword, so both the demo action and the normal login reach a
 * session.
 */
package lish;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import lish.backend.common.CreateTenantTransaction;
import lish.frontend.common.ForgotPasswordAction;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.plugin.LisheaneAuthenticationPlugin;
import lish.repository.LisheaneRepository;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.model.Model;
import org.minimalj.repository.Repository;
import org.minimalj.security.Authentication;
import org.minimalj.security.Subject;
import org.minimalj.security.model.UserRole;

/**
 * The logged-out menu of a multi-tenant installation: a plugin hands in its multi-tenant
 * repository, its authentication and its tenant creator.
 */
public class LisheaneMultiTenantTest {

	public static class MultiTenantRepository extends LisheaneRepository {
		public MultiTenantRepository(Model model) {
			super(model);
		}

		/**
		 * Only switches the repository to multi-tenant; everything else is inherited.
		 */
		@Override
		protected boolean multiTenant() {
			return true;
		}
	}

	/**
	 * Adds nothing; the test checks by this class that the plugin's authentication is the one the
	 * backend uses.
	 */
	public static class PluginAuthentication extends LisheaneAuthentication {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Registers a tenant. The tenant's own data would be created in its own database, which this
	 * test repository does not have.
	 */
	public static class TenantCreator extends Action {
		@Override
		public void run() {
			Settings settings = new Settings();
			// The settings id acts as the tenant: the test reads this row back with a user of
			// tenant 200.
			settings.id = 200;
			settings.name = "Neue Firma";
			Backend.insert(settings);
		}
	}

	public static class TenantPlugin implements LisheaneAuthenticationPlugin {
		@Override
		public Repository createRepository(Model model) {
			return new MultiTenantRepository(model);
		}

		@Override
		public Authentication createAuthentication() {
			return new PluginAuthentication();
		}

		@Override
		public Action createTenantCreator() {
			return new TenantCreator();
		}

		@Override
		public void initBackend() {
			Backend.execute(new CreateTenantTransaction(100, "Demo AG"));
			User user = new User();
			user.login = "Demo";
			user.password.setPassword("demo12".toCharArray());
			user.roles.add(new UserRole("sale"));
			user.passwordChanged = true;
			Backend.insert(user);
		}
	}

	public static class MultiTenantLisheane extends Lisheane {
		public MultiTenantLisheane() {
			plugins.add(new TenantPlugin());
		}
	}

	@BeforeAll
	public static void start() {
		// The same login and password as the user that initBackend inserts into tenant 100.
		System.setProperty("DemoUser", "Demo");
		System.setProperty("DemoPassword", "demo12");
		Application.setInstance(new MultiTenantLisheane());
		Backend.getInstance();
	}

	@SuppressWarnings("unchecked")
	static List<String> navigation(JsonSession session) {
		// The texts of the navigation items of the last answer, in order; items without a text are
		// dropped.
		return ((List<Map<String, Object>>) session.output.get("navigation")).stream().map(item -> (String) item.get("text")).filter(text -> text != null).toList();
	}

	@Test
	public void loggedOutMenuOffersLoginTenantCreationForgottenPasswordAndDemo() {
		LisheaneAuthentication authentication = (LisheaneAuthentication) Backend.getInstance().getAuthentication();
		assertInstanceOf(PluginAuthentication.class, authentication);

		JsonSession session = new JsonSession();
		String login = authentication.getLoginAction().getName(), createTenant = new TenantCreator().getName(), forgotPassword = new ForgotPasswordAction().getName(), demo = authentication.getDemoLoginAction().getName();
		// Logged out, the menu offers exactly these four actions, in this order.
		assertEquals(List.of(login, createTenant, forgotPassword, demo), navigation(session));

		assertTrue(session.click(forgotPassword).message().contains("Administrator"));

		session.click(createTenant);
		// After the creator has run, Settings.get() without a tenant subject still gives tenant
		// 100. With a user of tenant 200 as the current subject it gives the new tenant's
		// settings, and the subject is reset afterwards.
		assertEquals(100, Settings.get().id);
		User user = new User();
		user.tenant = 200;
		Subject.setCurrent(new Subject(user));
		assertEquals("Neue Firma", Settings.get().name);
		Subject.setCurrent(null);

		// save() confirms what the demo action shows, and the session is then logged in.
		assertTrue(session.click(demo).save().loggedIn());
		assertTrue(new JsonSession().click(login).login("Demo", "demo12").loggedIn());
	}
}
