package lish.model.admin;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lish.model.common.Dbo;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.security.model.Password;
import org.minimalj.security.model.UserData;
import org.minimalj.security.model.UserRole;

/**
 * A login of the application with its roles and the departments it works for.
 */
public class User extends Dbo implements UserData {

	public static final User $ = Keys.of(User.class);

	public Integer id;

	@NotEmpty
	@Size(255)
	public String login;

	public final Password password = new Password();

	public List<UserRole> roles = new ArrayList<>();

	public List<Department> departments = new ArrayList<>();

	@NotEmpty
	public Boolean passwordChanged = false;

	@Size(8)
	public LocalDateTime lastLogin;

	/**
	 * The tenant the user works in for this session; not stored.
	 */
	public transient Integer tenant;

	@Override
	public Object getId() {
		return id;
	}

	@Override
	public String getName() {
		return login;
	}

	@Override
	public Password getPassword() {
		return password;
	}

	@Override
	public List<UserRole> getRoles() {
		return roles;
	}

	/**
	 * A new user has to choose an own password at the first login.
	 */
	public boolean needsPasswordChange() {
		// null counts as not changed, so a missing value also forces a new password.
		return !Boolean.TRUE.equals(passwordChanged);
	}

	/**
	 * True if the user has at least one of the given roles; with no names given it is false.
	 */
	public boolean hasRole(String... roleNames) {
		List<String> names = getRoleNames();
		return Arrays.stream(roleNames).anyMatch(names::contains);
	}

	public String getRoleNamesText() {
		// On the key object this returns the method key, naming roles as the property the text
		// depends on.
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "roleNamesText", roles);
		return String.join(", ", getRoleNames());
	}

	public String getDepartmentNamesText() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "departmentNamesText", departments);
		// Names joined by ", "; no departments give "".
		return departments.stream().map(department -> department.name).collect(Collectors.joining(", "));
	}
}
