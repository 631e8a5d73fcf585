package lish.model.common;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;

/**
 * One changed row, written by the change triggers of the repository (table audt with the
 * columns table_ and rowid_).
 */
public class Audit {

	public static final Audit $ = Keys.of(Audit.class);

	/**
	 * Long like rowId.
	 */
	public Long id;

	@Size(63)
	public String table;

	public Long rowId;
}
