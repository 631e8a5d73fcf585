/*
 * Hands out the next document number for one numbering type by joining the type's prefix with its
 * counter and storing the counter advanced by one, at serializable isolation.
 */
package lish.backend.common;

import java.util.List;
import java.util.Objects;

import lish.model.common.Numbering;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;

/**
 * Returns the next Number from the numbering lists and increments the
 * nextNumber.
 *
 */
@Isolation(Isolation.Level.SERIALIZABLE)
public class NextNumberTransaction implements Transaction<String> {
	private static final long serialVersionUID = 1L;

	private final Numbering.NumberType type;

	public NextNumberTransaction(Numbering.NumberType type) {
		this.type = Objects.requireNonNull(type);
	}

	@Override
	public String execute() {
		// Fails if no Numbering exists for the type; if several exist, the first one found is
		// used.
		List<Numbering> numberings = find(Numbering.class, By.field(Numbering.$.type, type));
		if (numberings.isEmpty()) {
			throw new IllegalStateException();
		}
		Numbering numbering = numberings.get(0);
		// Post-increment returns the old value: prefix "RG-" with counter 5 yields "RG-5" and
		// stores 6.
		Integer nextNumber = numbering.nextNumber++;
		repository().update(numbering);
		// A null prefix gives the bare number.
		return (numbering.prefix != null ? numbering.prefix : "") + Integer.toString(nextNumber.intValue());
	}

}
