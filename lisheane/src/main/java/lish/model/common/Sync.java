package lish.model.common;

import java.time.LocalDateTime;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * Links a record of another system, known by a textual id, to a row here.
 */
public class Sync {

	public static final Sync $ = Keys.of(Sync.class);

	public Integer id;

	@NotEmpty
	public SyncSimple.SyncClass syncClass;

	/**
	 * Textual id of the other system; SyncSimple links numeric ids instead.
	 */
	@NotEmpty
	@Size(255)
	public String extId;

	@NotEmpty
	public Integer rowId;

	@Size(8)
	public LocalDateTime time;
}
