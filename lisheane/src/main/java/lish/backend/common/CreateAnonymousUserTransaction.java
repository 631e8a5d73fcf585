package lish.backend.common;

import lish.LisheaneAuthentication;
import lish.model.admin.Department;
import lish.model.admin.User;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Creates the user of the desktop variant, which has no login: every role and every department.
 */
public class CreateAnonymousUserTransaction implements Transaction<Integer> {
	private static final long serialVersionUID = 1L;

	@Override
	public Integer execute() {
		User user = new User();
		user.login = LisheaneAuthentication.ANONYMOUS_LOGIN;
		user.password.setPassword(LisheaneAuthentication.ANONYMOUS_PASSWORD);
		user.roles.addAll(LisheaneAuthentication.ALL_USER_ROLES);
		// Only departments existing at this moment are assigned; departments created later are not
		// added to this user.
		user.departments.addAll(find(Department.class, By.ALL));
		user.passwordChanged = true;
		// The id generated by insert is stored back on the user and returned.
		user.id = (Integer) insert(user);
		return user.id;
	}

}
