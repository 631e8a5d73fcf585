package lish.model.common;

import org.minimalj.model.Column;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;

/**
 * An entity that is deactivated instead of deleted.
 */
public abstract class Dbo extends DboBase {

	@NotEmpty
	public Boolean active = true;

	public boolean isActive() {
		return Boolean.TRUE.equals(active);
	}

	/**
	 * To be called on the key object, e.g. Article.$.active().
	 */
	public Criteria active() {
		// Matches active rows only; on a normal instance active is just a value and no field key.
		return By.field(active, Boolean.TRUE);
	}

	/**
	 * Shows a check mark for active rows.
	 */
	public static class ActiveColumn extends Column<Object, Boolean> {

		public ActiveColumn(Boolean key) {
			super(key);
		}

		@Override
		public CharSequence render(Object row, Boolean value) {
			// Inactive and null rows render as a blank cell.
			return Boolean.TRUE.equals(value) ? "✓" : null;
		}
	}
}
