/*
 * Builds the lines of an account sheet. One SQL query fetches the bookings whose debit or credit
 * account number lies in the account's range, limited to the business year if one is given. The
 * query orders them by date and id. The storno links and all business-year starts are loaded once,
 * and a single pass fills in the signed amount and running saldo of each line, restarting the
 * saldo at each business year.
 */
package lish.backend.finance;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxView;
import lish.model.finance.BusinessYear;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * The bookings of an account (of a group: of its accounts) in the business year (all without
 * one), ordered by date, with the running saldo of the account. Cancelled bookings and their
 * counter bookings are left out unless showStorno is set.
 */
public record AccountTrxViewLoader(Account account, BusinessYear businessYear, Boolean showStorno) implements Transaction<List<AccountTrxView>> {

	public AccountTrxViewLoader {
		Objects.requireNonNull(account);
	}

	@Override
	public List<AccountTrxView> execute() {
		Account.AccountRange range = Account.getRange(account.number);
		// Selects the accounts whose number lies in the half-open range from start to
		// endExclusive, which is how a group covers its accounts.
		String accounts = " IN (SELECT id FROM " + $(Account.class) + " WHERE " + $(Account.$.number) + " >= ? AND " + $(Account.$.number) + " < ?)";
		String query = "SELECT * FROM " + $(AccountTrx.class) + " WHERE (" + $(AccountTrx.$.sollAccount) + accounts + " OR " + $(AccountTrx.$.habenAccount) + accounts + ")";
		// The range appears twice because the subquery is used once for the debit column and once
		// for the credit column.
		List<Serializable> parameters = new ArrayList<>(List.of(range.start(), range.endExclusive(), range.start(), range.endExclusive()));
		if (businessYear != null) {
			query += " AND " + $(AccountTrx.$.date) + " >= ? AND " + $(AccountTrx.$.date) + " <= ?";
			parameters.add(businessYear.start);
			parameters.add(businessYear.end);
		}
		// id breaks ties between bookings of the same date, so the order, and with it the running
		// saldo, is the same on every load.
		query += " ORDER BY " + $(AccountTrx.$.date) + ", id";
		// Integer.MAX_VALUE as the limit means all matching rows are returned.
		List<AccountTrxView> accountTrxs = sqlRepository().find(AccountTrxView.class, query, Integer.MAX_VALUE, parameters.toArray());

		Map<Integer, Integer> stornos = find(AccountStornoTrx.class, By.ALL).stream().collect(Collectors.toMap(s -> s.id, s -> s.storno));
		List<LocalDate> periodStarts = find(BusinessYear.class, By.ALL).stream().map(b -> b.start).toList();

		List<AccountTrxView> result = new ArrayList<>();
		BigDecimal saldo = BigDecimal.ZERO;
		LocalDate periodStart = null;
		for (AccountTrxView accountTrx : accountTrxs) {
			// the saldo starts again with each business year, its opening bookings carry the
			// earlier ones
			LocalDate trxPeriodStart = periodStarts.stream().filter(start -> !start.isAfter(accountTrx.date)).max(LocalDate::compareTo).orElse(null);
			// Because the rows are sorted by date, a change of start means a new business year
			// begins. The saldo restarts at zero there, for example at the first booking on the
			// new year's start date.
			if (!Objects.equals(trxPeriodStart, periodStart)) {
				saldo = BigDecimal.ZERO;
				periodStart = trxPeriodStart;
			}
			accountTrx.account = account;
			accountTrx.currency = account.currency;
			accountTrx.signedAmount = BigDecimal.ZERO;
			// A booking between two accounts of the same group is both added and subtracted, so
			// its signed amount is 0.
			if (account.contains(accountTrx.sollAccount)) {
				accountTrx.signedAmount = accountTrx.signedAmount.add(accountTrx.amount);
			}
			if (account.contains(accountTrx.habenAccount)) {
				accountTrx.signedAmount = accountTrx.signedAmount.subtract(accountTrx.amount);
			}
			// The saldo is summed before the storno filter below. A cancelled 100 and its counter
			// booking of -100 cancel out, so hiding both leaves the saldo of later lines right.
			saldo = saldo.add(accountTrx.signedAmount);
			accountTrx.accountSaldo = saldo;
			accountTrx.storno = stornos.get(accountTrx.id);
			// A null showStorno counts as false.
			if (Boolean.TRUE.equals(showStorno) || accountTrx.storno == null) {
				result.add(accountTrx);
			}
		}
		return result;
	}
}
