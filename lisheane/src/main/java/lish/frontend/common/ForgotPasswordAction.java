package lish.frontend.common;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;

/**
 * Passwords are set by an administrator of the company in the user table, so a user who forgot
 * the password is sent there.
 */
public class ForgotPasswordAction extends Action {

	@Override
	public void run() {
		// Only shows a message. No password is reset and nothing is sent.
		Frontend.showMessage("Bitte wenden Sie sich an einen Administrator Ihrer Firma. Er kann Ihnen in der Benutzerverwaltung ein neues Passwort setzen.");
	}
}
