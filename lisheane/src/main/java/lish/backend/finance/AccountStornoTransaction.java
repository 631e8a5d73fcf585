/*
 * Creates a cancellation as a second booking rather than deleting. It refuses a booking that is
 * already part of a storno pair, then copies the booking with its amount and currency amounts
 * negated. The copy goes through AccountTransaction, so account saldos move back. Last, it writes
 * two AccountStornoTrx rows, each linking one booking of the pair to the other.
 */
package lish.backend.finance;

import java.time.LocalDate;
import java.util.Objects;

import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;

import org.minimalj.transaction.Transaction;

/**
 * Cancels a booking: books the counter booking (same accounts, negated amount) at the date and
 * marks both as a storno pair. Without a description the one of the booking is taken. Returns the
 * id of the counter booking.
 */
public record AccountStornoTransaction(Integer accountTrxId, LocalDate date, String description) implements Transaction<Integer> {

	public AccountStornoTransaction {
		Objects.requireNonNull(accountTrxId);
		Objects.requireNonNull(date);
	}

	@Override
	public Integer execute() {
		// A pair has a row for each of its two bookings, so both cancelling a booking twice and
		// cancelling a counter booking end here.
		if (read(AccountStornoTrx.class, accountTrxId) != null) {
			throw new IllegalStateException("Buchung " + accountTrxId + " ist bereits storniert");
		}
		AccountTrx accountTrx = read(AccountTrx.class, accountTrxId);

		AccountTrx stornoTrx = new AccountTrx();
		stornoTrx.type = accountTrx.type;
		stornoTrx.date = date;
		stornoTrx.sollAccount = accountTrx.sollAccount;
		stornoTrx.habenAccount = accountTrx.habenAccount;
		// The accounts stay the same and only the sign flips: 100 on debit 1000 and credit 3200
		// becomes -100 on the same sides, so both saldos return to where they were.
		stornoTrx.amount = accountTrx.amount.negate();
		stornoTrx.vatPercent = accountTrx.vatPercent;
		stornoTrx.description = description != null ? description : accountTrx.description;
		stornoTrx.order = accountTrx.order;
		AccountTrxCcy stornoCcy = null;
		// A currency part is made only if some currency amount exists. Each present amount is
		// negated and a missing one stays null, so saldoCcy falls back to the negated amount.
		if (accountTrx.ccy != null && (accountTrx.ccy.amountSollAccountCcy != null || accountTrx.ccy.amountHabenAccountCcy != null)) {
			stornoCcy = new AccountTrxCcy();
			stornoCcy.amountSollAccountCcy = accountTrx.ccy.amountSollAccountCcy != null ? accountTrx.ccy.amountSollAccountCcy.negate() : null;
			stornoCcy.amountHabenAccountCcy = accountTrx.ccy.amountHabenAccountCcy != null ? accountTrx.ccy.amountHabenAccountCcy.negate() : null;
		}
		Integer stornoId = new AccountTransaction(stornoTrx, stornoCcy).execute();

		// Both directions are stored, so looking up either booking's id finds its partner.
		insertStorno(accountTrxId, stornoId);
		insertStorno(stornoId, accountTrxId);
		return stornoId;
	}

	private void insertStorno(Integer id, Integer storno) {
		AccountStornoTrx accountStornoTrx = new AccountStornoTrx();
		accountStornoTrx.id = id;
		accountStornoTrx.storno = storno;
		insert(accountStornoTrx);
	}
}
