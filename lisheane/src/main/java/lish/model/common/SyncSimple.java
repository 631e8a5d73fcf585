package lish.model.common;

import java.time.LocalDateTime;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.util.IdUtils;

/**
 * Links a number of a record in an imported file to the row created from it, so a new import
 * of the record updates that row.
 */
public class SyncSimple {

	public static final SyncSimple $ = Keys.of(SyncSimple.class);

	public Integer id;

	@NotEmpty
	public SyncClass syncClass;

	@NotEmpty
	public Integer extId;

	@NotEmpty
	public Integer rowId;

	@Size(8)
	public LocalDateTime time;

	public enum SyncClass {
		person;
	}

	/**
	 * @return the link of the external record, null if it was never imported
	 */
	public static SyncSimple get(Repository repository, SyncClass syncClass, int extId) {
		List<SyncSimple> syncs = repository.find(SyncSimple.class, By.field($.syncClass, syncClass).and(By.field($.extId, extId)));
		// Only the first link counts if several share class and external id.
		return syncs.isEmpty() ? null : syncs.get(0);
	}

	public static void insert(Repository repository, Object entity, SyncClass syncClass, int extId, LocalDateTime time) {
		SyncSimple sync = new SyncSimple();
		sync.syncClass = syncClass;
		sync.extId = extId;
		// The entity must be stored already so it has an id; the cast needs that id to be an
		// Integer.
		sync.rowId = (Integer) IdUtils.getId(entity);
		sync.time = time;
		repository.insert(sync);
	}
}
