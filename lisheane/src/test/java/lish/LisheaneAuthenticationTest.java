/*
 * Checks login, remember-me, logout, the refusal of wrong or inactive users and both ways of
 * changing a password, each through a JsonSession that sends the browser's requests to the web
 * frontend. All tests share the backend started once in start, so each test creates its user under
 * a login of its own and reads it back with user() to check what was stored.
 */
package lish;

import static lish.JsonSession.caption;
import static org.junit.jupiter.api.Assertions.*;

import lish.frontend.admin.PasswordEditor;
import lish.frontend.admin.PasswordEditor.NewPassword;
import lish.model.admin.User;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.repository.query.By;
import org.minimalj.security.model.UserRole;
import org.minimalj.util.resources.Resources;

/**
 * Login, logout and password changes, run in the web frontend's session like a browser does.
 */
public class LisheaneAuthenticationTest {

	/**
	 * Started like WebServer.start does it, with the frontend before the backend, so that the
	 * configured remember-me is offered.
	 */
	@BeforeAll
	public static void start() {
		System.setProperty("MjRememberMe", "true");
		System.setProperty("MjRememberMeKey", "LisheaneAuthenticationTest");
		Application.setInstance(new Lisheane());
		Frontend.setInstance(new JsonFrontend());
		Backend.getInstance();
	}

	private static User user(String login) {
		// Takes the first user with that login and fails with an IndexOutOfBoundsException if
		// there is none.
		return Backend.find(User.class, By.field(User.$.login, login)).get(0);
	}

	/**
	 * The user gets the role sale. With passwordChanged false, the user must set a password of
	 * their own at the first login. With active false, the login is refused.
	 */
	private static void createUser(String login, String password, boolean active, boolean passwordChanged) {
		User user = new User();
		user.login = login;
		user.password.setPassword(password.toCharArray());
		user.roles.add(new UserRole("sale"));
		user.active = active;
		user.passwordChanged = passwordChanged;
		Backend.insert(user);
	}

	@Test
	public void loginStoresLastLoginAndLogoutShowsTheLogin() {
		createUser("Lager", "lager1", true, true);
		assertNull(user("Lager").lastLogin);

		// The remember-me box is ticked before logging in, so the answer carries a
		// rememberMeToken. A fresh session opened with only that token is logged in without user
		// and password.
		JsonSession session = new JsonSession().set(Resources.getString("UserPassword.rememberMe"), true).login("Lager", "lager1");
		assertTrue(session.loggedIn());
		assertNotNull(user("Lager").lastLogin);
		assertTrue(new JsonSession((String) session.output.get("rememberMeToken")).loggedIn());

		// After the logout the login page is shown again, recognized by its title and its password
		// field.
		session.click(Backend.getInstance().getAuthentication().getLogoutAction().getName());
		assertEquals(Resources.getString("Login.title"), session.shownPage());
		assertTrue(session.has(caption(LisheaneAuthentication.UserPasswordTenant.$.password)));
	}

	@Test
	public void wrongPasswordAndInactiveUserAreRefused() {
		JsonSession session = new JsonSession().login("Admin", "654321");
		assertEquals(Resources.getString("UsernamePasswordInvalid"), session.message());
		assertFalse(session.loggedIn());

		// An inactive user with the right password gets the same message as a wrong password, and
		// lastLogin stays unset.
		createUser("Ehemalig", "ehemalig1", false, true);
		session.login("Ehemalig", "ehemalig1");
		assertEquals(Resources.getString("UsernamePasswordInvalid"), session.message());
		assertFalse(session.loggedIn());
		assertNull(user("Ehemalig").lastLogin);
	}

	@Test
	public void newUserSetsOwnPasswordAtFirstLogin() {
		// so does the Admin that the first start creates
		assertFalse(new JsonSession().login("Admin", "123456").loggedIn());
		createUser("Neu", "start1", true, false);

		// The start password does not log in yet. Instead the session shows the form for the new
		// password, which the set calls below fill.
		JsonSession session = new JsonSession().login("Neu", "start1");
		assertFalse(session.loggedIn());

		// the two entries differ, then the new one is the old one: both refused
		session.set(caption(NewPassword.$.line1), "eigen1").set(caption(NewPassword.$.line2), "eigen2").save();
		assertFalse(session.loggedIn());
		session.set(caption(NewPassword.$.line1), "start1").set(caption(NewPassword.$.line2), "start1").save();
		assertFalse(session.loggedIn());

		session.set(caption(NewPassword.$.line1), "eigen1").set(caption(NewPassword.$.line2), "eigen1").save();
		assertTrue(session.loggedIn());
		// After the third pair of entries, the stored user no longer needs a password change, and
		// only the new password opens a session.
		assertFalse(user("Neu").needsPasswordChange());

		assertFalse(new JsonSession().login("Neu", "start1").loggedIn());
		assertTrue(new JsonSession().login("Neu", "eigen1").loggedIn());
	}

	@Test
	public void passwordEditorSetsTheNewPassword() {
		createUser("Verkauf", "verkauf1", true, true);
		JsonSession session = new JsonSession().login("Verkauf", "verkauf1");
		String line1 = caption(NewPassword.$.line1), line2 = caption(NewPassword.$.line2);

		// saving without entries, then with two different entries: nothing is stored
		session.click(new PasswordEditor().getName()).save();
		assertNull(session.message());
		session.set(line1, "anders1").set(line2, "anders2").save();
		// Differing entries show the validation message at the second line, and the old password
		// still works.
		assertEquals(Resources.getString("NewPassword.notEquals"), session.component(line2).get("validationMessage"));
		assertNull(session.message());
		assertTrue(new JsonSession().login("Verkauf", "verkauf1").loggedIn());

		session.set(line1, "anders1").set(line2, "anders1").save();
		// Equal entries store the new password: the success message appears, and from then on only
		// the new password logs in.
		assertEquals(Resources.getString("NewPassword.success"), session.message());
		assertFalse(new JsonSession().login("Verkauf", "verkauf1").loggedIn());
		assertTrue(new JsonSession().login("Verkauf", "anders1").loggedIn());
	}
}
