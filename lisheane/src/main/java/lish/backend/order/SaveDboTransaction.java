package lish.backend.order;

import java.util.Objects;

import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.IdUtils;
import org.minimalj.util.resources.Resources;

/**
 * Inserts a new or updates a stored entity. Before an update the stored row is read with
 * checkQuery: check may refuse it, and a row changed since the entity was read is not
 * overwritten.
 */
public class SaveDboTransaction<T extends DboBase> implements Transaction<T> {
	private static final long serialVersionUID = 1L;

	protected final T dbo;
	protected final T dbo$;
	private boolean reload = true;

	@SuppressWarnings("unchecked")
	public SaveDboTransaction(T dbo) {
		this.dbo = Objects.requireNonNull(dbo);
		this.dbo$ = (T) Keys.of(dbo.getClass());
	}

	/**
	 * @param reload false hands the saved object itself to postProcess instead of reading it again
	 */
	public SaveDboTransaction<T> reload(boolean reload) {
		this.reload = reload;
		return this;
	}

	protected void preProcess(T dbo) {
		// sub classes may override
	}

	/**
	 * @return a query for the stored row with the parameter id, or null for no check
	 */
	protected String checkQuery() {
		return null;
	}

	/**
	 * @param dbo the stored state as read by checkQuery
	 */
	protected void check(T dbo) {
		// sub classes may override
	}

	protected T postProcess(T dbo, Object id) {
		return dbo;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T execute() {
		// preProcess runs before the id is read, so it may still change what is inserted or
		// updated.
		preProcess(dbo);
		Object id = IdUtils.getId(dbo);
		if (id == null) {
			id = insert(dbo);
			// The new id is written into the entity, so postProcess has it even when reload is
			// off.
			IdUtils.setId(dbo, id);
		} else {
			String checkQuery = checkQuery();
			// The stored row is checked only with a check query and an SQL repository; otherwise
			// the update goes ahead directly.
			if (checkQuery != null && repository() instanceof SqlRepository sqlRepository) {
				T stored = (T) sqlRepository.execute(dbo.getClass(), checkQuery, (java.io.Serializable) id);
				if (stored == null) {
					throw new IllegalStateException(Resources.getString(dbo.getClass()) + " mit id " + id + " nicht gefunden");
				}
				check(stored);
				// A differing lastUpdate means the row was saved in between; when either side has
				// no lastUpdate the update is allowed.
				if (dbo.lastUpdate != null && stored.lastUpdate != null && !dbo.lastUpdate.equals(stored.lastUpdate)) {
					String login = stored.lastChangeUser != null ? " von " + stored.lastChangeUser.login : "";
					throw new IllegalStateException(Resources.getString(dbo.getClass()) + " mit id " + id + " in Zwischenzeit verändert" + login);
				}
			}
			update(dbo);
		}
		// With reload the caller gets the state as read back from the repository, not the object
		// passed in.
		T saved = reload ? (T) read(dbo.getClass(), id) : dbo;
		return postProcess(saved, id);
	}
}
