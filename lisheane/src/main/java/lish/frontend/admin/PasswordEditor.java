/*
 * Lets the logged-in user set a new password, entered twice. The form shows the login read-only,
 * and the two entry fields are required when the authentication demands non-empty passwords.
 * Validation checks length and equality, and save passes the first entry to the authentication for
 * the current user.
 */
package lish.frontend.admin;

import java.util.Arrays;
import java.util.List;

import lish.LisheaneAuthentication;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.PasswordFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.security.Subject;
import org.minimalj.security.UserPasswordAuthentication;
import org.minimalj.util.resources.Resources;

public class PasswordEditor extends Editor.SimpleEditor<PasswordEditor.NewPassword> {
	@Override
	protected NewPassword createObject() {
		NewPassword newPassword = new NewPassword();
		newPassword.login = Subject.getCurrent().getName();
		return newPassword;
	}

	@Override
	protected Form<NewPassword> createForm() {
		Form<NewPassword> form = new Form<>();
		form.line(Form.readonly(NewPassword.$.login));
		// The required flag comes from the authentication and is checked again in validate.
		boolean notEmpty = ((UserPasswordAuthentication) Backend.getInstance().getAuthentication()).passwordNotEmpty();
		form.line(Form.notEmpty(new PasswordFormElement(NewPassword.$.line1), notEmpty));
		form.line(Form.notEmpty(new PasswordFormElement(NewPassword.$.line2), notEmpty));
		return form;
	}

	/**
	 * The first entry is stored as the password of LisheaneAuthentication.getUser().
	 */
	@Override
	protected NewPassword save(NewPassword newPassword) {
		((LisheaneAuthentication) Backend.getInstance().getAuthentication()).updatePassword(LisheaneAuthentication.getUser(), newPassword.line1);
		return newPassword;
	}

	@Override
	protected void finished(NewPassword result) {
		Frontend.showMessage(Resources.getString("NewPassword.success"));
	}

	public static class NewPassword implements Validation {
		public static final NewPassword $ = Keys.of(NewPassword.class);

		@Size(255)
		public String login;

		@Size(60)
		public char[] line1;

		@Size(60)
		public char[] line2;

		/**
		 * Returns null when the input is valid. Example: with required passwords, an empty line1
		 * fails on line1, and a five-character line1 fails on line1 in any case. With optional
		 * passwords, two null entries pass, because Arrays.equals treats two nulls as equal.
		 * Otherwise line2 must match line1 character by character.
		 */
		@Override
		public List<ValidationMessage> validate() {
			boolean notEmpty = ((UserPasswordAuthentication) Backend.getInstance().getAuthentication()).passwordNotEmpty();
			if ((notEmpty && EmptyObjects.isEmpty(line1)) || (line1 != null && line1.length < 6))
				return List.of(Validation.createEmptyValidationMessage($.line1));
			if (!Arrays.equals(line2, line1))
				return Validation.message($.line2, Resources.getString("NewPassword.notEquals"));
			return null;
		}
	}
}
