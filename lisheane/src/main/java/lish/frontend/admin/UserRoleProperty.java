/*
 * Exposes one user role as a virtual boolean property of a User, so a form or table can show a
 * checkbox per role. Reading tells whether the user's roles contain it. Writing true adds the role
 * and any other value removes it. Objects that are not users read as false and are left unchanged.
 */
package lish.frontend.admin;

import lish.model.admin.User;

import org.minimalj.model.properties.VirtualProperty;
import org.minimalj.security.model.UserRole;

public class UserRoleProperty extends VirtualProperty {

	private final UserRole userRole;

	public UserRoleProperty(UserRole userRole) {
		this.userRole = userRole;
	}
	
	@Override
	public String getName() {
		return userRole.name;
	}

	@Override
	public Class<?> getDeclaringClass() {
		return UserRole.class;
	}

	@Override
	public Class<?> getClazz() {
		return Boolean.class;
	}

	@Override
	public Object getValue(Object object) {
		if (object instanceof User) {
			User user = (User) object;
			return user.roles.contains(userRole);
		}
		return false;
	}

	@Override
	public void setValue(Object object, Object value) {
		if (object instanceof User) {
			User user = (User) object;
			if (Boolean.TRUE.equals(value)) {
				user.roles.add(userRole);
			} else {
				user.roles.remove(userRole);
			}
		}
	}

}
