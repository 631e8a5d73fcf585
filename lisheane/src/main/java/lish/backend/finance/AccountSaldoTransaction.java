package lish.backend.finance;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;

/**
 * The saldo (debit minus credit) of an account, or of the accounts of a group, at the end of the
 * date (null: all bookings). It counts from the start of the business year the date belongs to,
 * as the opening bookings of that year carry the earlier ones. With ccy the saldo is in the
 * currency of the account.
 */
public record AccountSaldoTransaction(Account account, LocalDate date, boolean ccy) implements Transaction<BigDecimal> {

	@Override
	public BigDecimal execute() {
		LocalDate from = periodStart(date);
		// With ccy only bookings on the account itself count, as saldoCcy matches the account and
		// not the accounts of a group.
		return ccy ? saldoCcy(account, from, date) : saldo(account, from, date, true);
	}

	/**
	 * The start of the latest business year that starts on or before the date (of any business
	 * year when the date is null); null when there is none.
	 */
	public static LocalDate periodStart(LocalDate date) {
		List<BusinessYear> businessYears = Backend.getInstance().getRepository().find(BusinessYear.class, By.ALL);
		// Without any business year the result is null, and the saldo then counts from the first
		// booking.
		return businessYears.stream().map(b -> b.start).filter(start -> date == null || !start.isAfter(date)).max(Comparator.naturalOrder()).orElse(null);
	}

	/**
	 * Debit minus credit of the bookings from the date from to the date to (both included, null for
	 * no limit) on the account or, for a group, on the accounts of the group.
	 */
	public static BigDecimal saldo(Account account, LocalDate from, LocalDate to, boolean withClosing) {
		SqlRepository repository = (SqlRepository) Backend.getInstance().getRepository();
		Account.AccountRange range = Account.getRange(account.number);
		// The accounts with start <= number < endExclusive; this subquery occurs four times in the
		// query below.
		String accounts = " IN (SELECT id FROM " + repository.name(Account.class) + " WHERE " + repository.name(Account.$.number) + " >= ? AND " + repository.name(Account.$.number) + " < ?)";
		String soll = repository.name(AccountTrx.$.sollAccount);
		String haben = repository.name(AccountTrx.$.habenAccount);
		String amount = repository.name(AccountTrx.$.amount);
		// A booking with both sides inside the range adds and subtracts its amount, so it leaves
		// the saldo of a group unchanged.
		String query = "SELECT SUM(CASE WHEN " + soll + accounts + " THEN " + amount + " ELSE 0 END) - SUM(CASE WHEN " + haben + accounts + " THEN " + amount + " ELSE 0 END)"
				+ " FROM " + repository.name(AccountTrx.class) + " WHERE (" + soll + accounts + " OR " + haben + accounts + ")";
		List<Serializable> parameters = new ArrayList<>();
		// Four pairs of bounds for the four subqueries, in their order: debit sum, credit sum,
		// then the two WHERE conditions. The date bounds must come after them, as their
		// placeholders are appended later.
		for (int i = 0; i < 4; i++) {
			parameters.add(range.start());
			parameters.add(range.endExclusive());
		}
		if (from != null) {
			query += " AND " + repository.name(AccountTrx.$.date) + " >= ?";
			parameters.add(from);
		}
		if (to != null) {
			query += " AND " + repository.name(AccountTrx.$.date) + " <= ?";
			parameters.add(to);
		}
		if (!withClosing) {
			query += " AND " + repository.name(AccountTrx.$.type) + " <> " + repository.name(AccountTrx.AccountTrxType.closing);
		}
		BigDecimal result = repository.execute(BigDecimal.class, query, parameters.toArray(new Serializable[0]));
		// SUM over no rows yields null, returned as zero.
		return result != null ? result : BigDecimal.ZERO;
	}

	/**
	 * The saldo of an account in its own currency: the amounts of the bookings in the currency of
	 * the account where they have them.
	 */
	public static BigDecimal saldoCcy(Account account, LocalDate from, LocalDate to) {
		Criteria criteria = By.field(AccountTrx.$.sollAccount, account).or(By.field(AccountTrx.$.habenAccount, account));
		if (from != null) {
			criteria = criteria.and(By.field(AccountTrx.$.date, FieldOperator.greaterOrEqual, from));
		}
		if (to != null) {
			criteria = criteria.and(By.field(AccountTrx.$.date, FieldOperator.lessOrEqual, to));
		}
		BigDecimal saldo = BigDecimal.ZERO;
		// Summed in memory, as the currency amount can differ per side of each booking.
		for (AccountTrx accountTrx : Backend.getInstance().getRepository().find(AccountTrx.class, criteria)) {
			saldo = saldo.add(amountCcy(accountTrx, account));
		}
		return saldo;
	}

	/**
	 * The amount of the booking in the currency of the account, negative on the credit side.
	 */
	public static BigDecimal amountCcy(AccountTrx accountTrx, Account account) {
		BigDecimal amountCcy = BigDecimal.ZERO;
		if (EqualsHelper.equalsById(accountTrx.sollAccount, account)) {
			// A side without its own currency amount falls back to the booking amount. With the
			// account on both sides the result is its debit minus its credit amount.
			amountCcy = amountCcy.add(accountTrx.ccy != null && accountTrx.ccy.amountSollAccountCcy != null ? accountTrx.ccy.amountSollAccountCcy : accountTrx.amount);
		}
		if (EqualsHelper.equalsById(accountTrx.habenAccount, account)) {
			amountCcy = amountCcy.subtract(accountTrx.ccy != null && accountTrx.ccy.amountHabenAccountCcy != null ? accountTrx.ccy.amountHabenAccountCcy : accountTrx.amount);
		}
		return amountCcy;
	}
}
