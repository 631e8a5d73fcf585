/*
 * Logs users in with a login and password form, or with a demo login taken from the configuration,
 * and then finishes the login either directly or only after a forced password change. The user is
 * looked up among active users by login inside a backend transaction, and a copy is handed on.
 * Once a login finishes, the last-login time is written and the inherited loginSubject completes
 * the login. Static helpers read the current subject's user and departments. The role constants
 * are plain strings checked with Subject.currentHasRole, for example on the start page.
 */
package lish;

import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import lish.backend.common.UpdateLastLoginTransaction;
import lish.frontend.admin.PasswordEditor;
import lish.model.admin.Department;
import lish.model.admin.Settings;
import lish.model.admin.User;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.CheckBoxFormElement;
import org.minimalj.frontend.form.element.PasswordFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.security.RememberMeAuthentication;
import org.minimalj.security.Subject;
import org.minimalj.security.UserPasswordAuthentication;
import org.minimalj.security.model.UserData;
import org.minimalj.security.model.UserPassword;
import org.minimalj.security.model.UserRole;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class LisheaneAuthentication extends UserPasswordAuthentication implements RememberMeAuthentication {
	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(LisheaneAuthentication.class.getName());

	public static final String ADMIN_LOGIN = "Admin";
	public static final String ANONYMOUS_LOGIN = "User";
	public static final char[] ANONYMOUS_PASSWORD = "123456".toCharArray();
	
	public static final String ROLE_ADMIN = "admin";
	public static final String ROLE_SALE = "sale";
	public static final String ROLE_STOCK = "stock";
	public static final String ROLE_PURCHASE = "purchase";
	public static final String ROLE_HR = "hr";
	public static final String ROLE_ACCOUNTING = "accounting";
	
	/**
	 * Admin comes last here. ALL_USER_ROLES wraps each name in a UserRole in the same order, and
	 * both lists are unmodifiable because they come from List.of and Stream.toList.
	 */
	public static final List<String> ALL_ROLES = List.of(ROLE_SALE, ROLE_STOCK, ROLE_PURCHASE, ROLE_HR, ROLE_ACCOUNTING, ROLE_ADMIN);
	public static final List<UserRole> ALL_USER_ROLES = ALL_ROLES.stream().map(r -> new UserRole(r)).toList();

	@Override
	public Action getLoginAction() {
		// Each call builds a new empty login object and a new form, so nothing typed in an earlier
		// attempt carries over.
		return new UserPasswordLoginAction<UserPasswordTenant>(new UserPasswordTenant(), createForm());
	}

	@Override
	public boolean passwordNotEmpty() {
		// This matches the form, which wraps the password element in Form.notEmpty.
		return true;
	}

	@Nullable
	public Action getDemoLoginAction() {
		// The demo action exists only when the DemoUser key is configured. The code expects
		// DemoPassword to be configured whenever DemoUser is.
		if (Configuration.available("DemoUser")) {
			UserPasswordTenant userPassword = new UserPasswordTenant();
			userPassword.user = Configuration.get("DemoUser");
			userPassword.password = Configuration.get("DemoPassword").toCharArray();
			userPassword.rememberMe = false;
			
			// The subclass changes only the resource name, so the demo button takes its texts from
			// "DemoAction" instead of the normal login resource.
			return new UserPasswordLoginAction<UserPasswordTenant>(userPassword, createForm()) {
				@Override
				protected String getResourceName() {
					return "DemoAction";
				}
			};
		} else {
			return null;
		}
	}

	public static class UserPasswordTenant extends UserPassword {
		private static final long serialVersionUID = 1L;

		/**
		 * The key object used to address fields in forms, as createForm does.
		 */
		public static final UserPasswordTenant $ = Keys.of(UserPasswordTenant.class);

		@Visible("tenantSelection")
		public Selection<Settings> tenant;
		public boolean tenantSelection = false;

		public boolean isTenantSelection() {
			return tenantSelection;
		}
	}

	protected Form<UserPasswordTenant> createForm() {
		Form<UserPasswordTenant> form = new Form<>(true, 1, 150);
		form.line(UserPasswordTenant.$.user);
		form.line(Form.notEmpty(new PasswordFormElement(UserPasswordTenant.$.password)));
		// The remember-me checkbox is added only when the inherited REMEMBER_ME switch is on. It
		// is bound to the rememberMe property.
		if (REMEMBER_ME) {
			form.line(
					new CheckBoxFormElement(Keys.getProperty(UserPasswordTenant.$.rememberMe), Resources.getString("UserPassword.rememberMe"), true, false)//
			);
		}
		return form;
	}

	@Override
	protected UserData retrieveUser(String userName) {
		// The intersection cast makes the lambda Serializable, so the transaction object can be
		// serialized when it is passed to the backend. The query accepts only active users with an
		// exact login match, and the first match is taken if there are several.
		User user = Backend.execute((Transaction<User> & Serializable) () -> {
			List<User> users = Backend.getInstance().getRepository().find(User.class, User.$.active().and(By.field(User.$.login, userName)));
			return users.isEmpty() ? null : users.get(0);
		}, true);
		
		if (user == null) {
			// Null means an unknown or inactive login.
			return null;
		}
		
		// The caller gets a copy, not the instance returned by the repository.
		user = CloneHelper.clone(user);
		
		return user;
	}
	
	@Override
	protected void loginSubject(Subject subject, UserPassword userPassword) {
		// The last login is written once the password is verified. Failures there are logged
		// inside updateLastLogin, so a failed update never blocks the login.
		Consumer<Subject> finishedListener = s -> { if (s != null) { updateLastLogin((User) s.getUser()); super.loginSubject(s, userPassword); } };
		// A null subject passed to the listener, which happens when the dialog is cancelled, skips
		// both the last-login update and the inherited login. The login is then not completed.
		User user = (User) subject.getUser();
		if (user.needsPasswordChange()) {
			// The dialog gets the password just entered, so it can refuse that same password as
			// the new one.
			Frontend.getInstance().showLogin(new PasswordChangeDialog(subject, userPassword.password, finishedListener));
		} else {
			finishedListener.accept(subject);
		}
	}
	
	/**
	 * This dialog forces a new password. OK validates the input, saves the password through
	 * updatePassword and passes a fresh subject built from the saved user to the listener. Cancel
	 * closes the dialog and passes null.
	 */
	public static class PasswordChangeDialog implements Page.Dialog {
		private final Subject subject;
		private final char[] previousPassword;
		private final PasswordEditor.NewPassword newPassword = new PasswordEditor.NewPassword();
		private final Form<PasswordEditor.NewPassword> form;
		private Action okAction;
		private final Consumer<Subject> finishedListener;

		public PasswordChangeDialog(Subject subject, char[] previousPassword, Consumer<Subject> finishedListener) {
			this.subject = subject;
			this.previousPassword = previousPassword;
			this.finishedListener = finishedListener;

			form = new Form<>(true, 1, 150);
			form.line("Sie müssen beim ersten Login ein eigenes Passwort setzen");
			form.line(Form.readonly(PasswordEditor.NewPassword.$.login));
			form.line(new PasswordFormElement(PasswordEditor.NewPassword.$.line1));
			form.line(new PasswordFormElement(PasswordEditor.NewPassword.$.line2));
			okAction = new PasswordChangeAction();
			newPassword.login = subject.getName();
			// Each change runs the validation again, so messages appear while the user types.
			form.setChangeListener(changedForm -> validate(changedForm));
			form.setObject(newPassword);
		}

		@Override
		public String getTitle() {
			return Resources.getString("PasswordEditor");
		}

		@Override
		public Frontend.IContent getContent() {
			return form.getContent();
		}

		@Override
		public Action getSaveAction() {
			return okAction;
		}
		
		private class CancelAction extends Action {
			@Override
			public void run() {
				Frontend.closeDialog(PasswordChangeDialog.this);
				finishedListener.accept(null);
			}
		}

		@Override
		public Action getCancelAction() {
			return new CancelAction();
		}
		
		/**
		 * Adds one extra check to the annotation checks of NewPassword. If the user logged in with
		 * "abc" and enters "abc" as line1, line1 is marked invalid. The method returns true only
		 * when no message remains.
		 */
		private boolean validate(final Form<?> form) {
			List<ValidationMessage> validationMessages = Validator.validate(newPassword);
			if (EqualsHelper.equals(previousPassword, newPassword.line1)) {
				validationMessages.add(Validation.createInvalidValidationMessage(PasswordEditor.NewPassword.$.line1));
			}
			form.indicate(validationMessages);
			return validationMessages.isEmpty();
		}

		protected final class PasswordChangeAction extends Action {
			
			@Override
			public void run() {
				// The result from the change listener is not kept, so the check runs again here,
				// and an invalid form leaves the dialog open.
				if (!validate(form)) {
					return;
				}
				User user = ((LisheaneAuthentication) Backend.getInstance().getAuthentication()).updatePassword((User) subject.getUser(), newPassword.line1);
				Frontend.closeDialog(PasswordChangeDialog.this);
				// The subject is built from the user returned by the save, so it carries the new
				// password state.
				finishedListener.accept(Backend.getInstance().getAuthentication().createSubject(user));
			}
		}
	}

	/**
	 * Every exception is only logged, so a failed update does not stop the login that called this
	 * method.
	 */
	protected void updateLastLogin(User user) {
		try {
			Backend.execute(new UpdateLastLoginTransaction(user), true);
		} catch (Exception x) {
			LOG.warning("Konnte letzten Login nicht aktualisieren: " + x.getMessage());
		}
	}

	public static @Nullable User getUser() {
		Subject subject = Subject.getCurrent();
		return subject != null ? (User) subject.getUser() : null;
	}
	
	public static @NotNull List<Department> getDepartments() {
		User user = getUser();
		// Never returns null. The list is empty when there is no current user or the user's
		// departments are null.
		return user != null && user.departments != null ? user.departments : List.of();
	}

	public static Department getDepartment() {
		// The first department of the current user is used. Without a current User, or with an
		// empty list (which logs a warning), the main department is returned.
		if (Subject.getCurrent() != null && Subject.getCurrent().getUser() instanceof User user) {
			if (!user.departments.isEmpty()) {
				return user.departments.get(0);
			} else {
				LOG.warning("Benutzer " + Subject.getCurrent().getName() + " ist keiner Abteilung zugeornet");
			}
		}
		return Department.getMainDepartment();
	}

	/**
	 * pUser supplies only the id. The user is read again inside the transaction, gets the new
	 * password and passwordChanged set to true, and the stored object is returned.
	 */
	public User updatePassword(User pUser, final char[] newPassword) {
		return Backend.execute((Transaction<User> & Serializable) () -> {
			User user = Backend.getInstance().getRepository().find(User.class, By.field(User.$.id, pUser.id)).get(0);
			user.password.setPassword(newPassword);
			user.passwordChanged = true;

			Backend.getInstance().getRepository().update(user);

			return user;
		}, true);

	}
}
