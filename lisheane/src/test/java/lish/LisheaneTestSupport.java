package lish;

import lish.model.admin.User;

import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;

/**
 * Starts the web application's backend once per test JVM (in-memory H2, tenant 100) and logs in
 * the Admin user that the first start creates.
 */
public class LisheaneTestSupport {

	/**
	 * Guarded by synchronized start(), so the application is set once per JVM even if tests run in
	 * parallel.
	 */
	private static boolean started;

	public static synchronized void start() {
		if (!started) {
			Application.setInstance(new Lisheane());
			started = true;
			// Without this, the Admin's first login would ask for a new password, as
			// LisheaneAuthenticationTest shows for a fresh start.
			adminPasswordChanged();
		}
		Backend.getInstance();
	}

	/** The Admin of the first start as if its first login had set an own password. */
	public static void adminPasswordChanged() {
		User admin = Backend.find(User.class, By.field(User.$.login, "Admin")).get(0);
		admin.passwordChanged = true;
		Backend.update(admin);
	}

	public static User login(String login) {
		start();
		User user = Backend.find(User.class, By.field(User.$.login, login)).get(0);
		// Sets the subject for this thread only, so Backend calls made here run as that user.
		Subject.setCurrent(Backend.getInstance().getAuthentication().createSubject(user));
		return user;
	}
}
