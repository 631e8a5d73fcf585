package lish.model.finance;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Marks a booking as part of a cancellation. The cancelled booking and its counter booking (same
 * accounts, negated amount) each get one, with the id of the booking; storno holds the id of the
 * other booking of the pair. Bookings without one are in force.
 */
public class AccountStornoTrx {

	public static final AccountStornoTrx $ = Keys.of(AccountStornoTrx.class);

	/**
	 * Not generated: it equals the id of the marked booking, so a booking has at most one mark.
	 */
	@AutoIncrement(false)
	public Integer id;

	@NotEmpty
	public Integer storno;
}
