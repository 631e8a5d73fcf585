package lish.model.common;

import java.time.LocalDateTime;

import lish.model.admin.User;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.TechnicalField.TechnicalFieldType;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;

/**
 * Base of the stored entities: the repository fills in when and by whom a row was created and
 * last changed.
 */
public abstract class DboBase {

	/**
	 * These technical fields are set by the repository; values set in code are overwritten.
	 */
	@TechnicalField(TechnicalFieldType.CREATE_DATE)
	@Size(8)
	public LocalDateTime createDate;

	@TechnicalField(TechnicalFieldType.EDIT_DATE)
	@Size(8)
	public LocalDateTime lastUpdate;

	@TechnicalField(TechnicalFieldType.EDIT_USER)
	public UserRef lastChangeUser;

	/**
	 * The rows the current user may see, active or not. To be called on the key object;
	 * subclasses restrict it.
	 */
	public Criteria visible() {
		// By.ALL places no restriction; overriding subclasses narrow it.
		return By.ALL;
	}

	/**
	 * The user as referenced by the audit fields: id and login only.
	 */
	public static class UserRef implements View<User>, Rendering {
		/**
		 * Holds only id and login, so audit fields do not load the full user.
		 */
		public static final UserRef $ = Keys.of(UserRef.class);

		public Integer id;

		@Size(255)
		public String login;

		@Override
		public String render() {
			return login;
		}
	}
}
