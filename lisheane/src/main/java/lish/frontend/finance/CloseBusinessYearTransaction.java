/*
 * Closes a business year in the backend and, through the nested record, opens it again. Closing
 * reads the year anew and refuses one that is already closed. It books the profit or loss between
 * the profit and loss account and the proprietor and, if the private account holds a saldo at the
 * year's end, a second booking between proprietor and private account. Both bookings have the
 * closing type and the year's end date. Reopening clears closeTrx first, then cancels the closing
 * bookings of that date.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.util.Objects;

import lish.backend.finance.AccountSaldoTransaction;
import lish.backend.finance.AccountStornoTransaction;
import lish.backend.finance.AccountTransaction;
import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Closes a business year at its end: the closing booking carries the profit or loss of the year
 * from the profit and loss account to the proprietor, a second one the saldo of the private
 * account. The first one becomes the closeTrx of the year.
 */
public record CloseBusinessYearTransaction(BusinessYear businessYear) implements Transaction<BusinessYear> {

	public CloseBusinessYearTransaction {
		Objects.requireNonNull(businessYear);
	}

	@Override
	public BusinessYear execute() {
		// The check uses the stored state, not the passed object, which may have been loaded
		// before another user closed the year.
		BusinessYear year = read(BusinessYear.class, businessYear.id);
		if (year.closeTrx != null) {
			throw new IllegalStateException("Geschäftsjahr " + year.name + " ist bereits abgeschlossen");
		}
		AccountConfiguration configuration = Account.get();

		BigDecimal profitLoss = new BusinessYear.ProfitLossTransaction(year.start, year.end).execute();
		// Zero counts as profit. Example: a loss of -1200 gives profit false and amount 1200,
		// booked debit proprietor, credit profit and loss, with the text "Jahresverlust".
		boolean profit = profitLoss.signum() >= 0;
		AccountTrx closeTrx = closingTrx(year, profitLoss.abs(), profit ? configuration.profitLoss : configuration.proprietor, profit ? configuration.proprietor : configuration.profitLoss,
				(profit ? "Jahresgewinn " : "Jahresverlust ") + year.name);

		BigDecimal privateSaldo = new AccountSaldoTransaction(configuration.privateAccount, year.end, false).execute();
		if (privateSaldo.signum() != 0) {
			// Example: a private saldo of 500 is booked debit proprietor, credit private account,
			// amount 500; a saldo of -500 swaps the two accounts.
			boolean withdrawals = privateSaldo.signum() > 0;
			closingTrx(year, privateSaldo.abs(), withdrawals ? configuration.proprietor : configuration.privateAccount, withdrawals ? configuration.privateAccount : configuration.proprietor,
					"Abschluss Privat " + year.name);
		}

		// Only the profit or loss booking is kept on the year. Reopening finds the private booking
		// through its type and date.
		year.closeTrx = closeTrx;
		update(year);
		return read(BusinessYear.class, year.id);
	}

	private static AccountTrx closingTrx(BusinessYear year, BigDecimal amount, Account sollAccount, Account habenAccount, String description) {
		AccountTrx accountTrx = new AccountTrx();
		accountTrx.type = AccountTrx.AccountTrxType.closing;
		accountTrx.date = year.end;
		accountTrx.amount = amount;
		accountTrx.sollAccount = sollAccount;
		accountTrx.habenAccount = habenAccount;
		accountTrx.description = description;
		// The id returned by the booking transaction is set, so the closeTrx stored on the year
		// refers to the saved booking.
		accountTrx.id = new AccountTransaction(accountTrx).execute();
		return accountTrx;
	}

	/**
	 * Opens a closed business year again: its closing bookings are cancelled.
	 */
	public static record ReopenBusinessYearTransaction(BusinessYear businessYear) implements Transaction<BusinessYear> {

		public ReopenBusinessYearTransaction {
			Objects.requireNonNull(businessYear);
		}

		@Override
		public BusinessYear execute() {
			BusinessYear year = read(BusinessYear.class, businessYear.id);
			if (year.closeTrx == null) {
				throw new IllegalStateException("Geschäftsjahr " + year.name + " ist nicht abgeschlossen");
			}
			AccountTrx closeTrx = year.closeTrx;
			// The year is marked open before its bookings are cancelled, within the same
			// transaction.
			year.closeTrx = null;
			update(year);

			// Matching type and date catches both bookings of the closing, the private one
			// included.
			for (AccountTrx accountTrx : find(AccountTrx.class, By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.closing).and(By.field(AccountTrx.$.date, closeTrx.date)))) {
				// Bookings that already have an AccountStornoTrx under their id are left alone, so
				// none is cancelled twice.
				if (read(AccountStornoTrx.class, accountTrx.id) == null) {
					new AccountStornoTransaction(accountTrx.id, closeTrx.date, "Wiedereröffnung " + year.name).execute();
				}
			}
			return read(BusinessYear.class, year.id);
		}
	}
}
