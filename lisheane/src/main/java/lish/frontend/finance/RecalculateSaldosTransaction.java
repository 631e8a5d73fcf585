/*
 * Rebuilds the stored saldos from the bookings in one backend transaction. Bookings are walked by
 * date, then id. A running saldo per account id is kept, and it is reset whenever a booking falls
 * into a different business year than the previous one. Each booking's stored debit and credit
 * saldo is rewritten by a direct SQL update, but only where it differs. After the walk, the maps
 * are kept only if they belong to the current period. Each account's saldo and currency saldo is
 * then written where it changed.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lish.backend.finance.AccountSaldoTransaction;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Calculates the saldos again from the bookings: of each booking the saldos of its accounts after
 * it, of each account (and group) the saldo since the start of the latest business year. Saldos
 * start again with each business year, whose opening bookings carry the earlier ones.
 */
public record RecalculateSaldosTransaction() implements Transaction<Void> {

	@Override
	public Void execute() {
		List<LocalDate> periodStarts = find(BusinessYear.class, By.ALL).stream().map(b -> b.start).toList();
		// The period start that AccountSaldoTransaction uses for the current saldos; it is
		// compared after the loop.
		LocalDate currentStart = AccountSaldoTransaction.periodStart(null);

		Map<Integer, BigDecimal> saldos = new HashMap<>();
		Map<Integer, BigDecimal> saldosCcy = new HashMap<>();
		LocalDate periodStart = null;
		// A plain SQL update of the two saldo columns avoids writing the whole booking for each
		// change.
		String update = "UPDATE " + $(AccountTrx.class) + " SET " + $(AccountTrx.$.sollAccountSaldo) + " = ?, " + $(AccountTrx.$.habenAccountSaldo) + " = ? WHERE id = ?";
		List<AccountTrx> accountTrxs = new ArrayList<>(find(AccountTrx.class, By.ALL));
		// The id breaks ties between bookings of the same day, so repeated runs give the same
		// running saldos.
		accountTrxs.sort(Comparator.comparing((AccountTrx t) -> t.date).thenComparing(t -> t.id));
		for (AccountTrx accountTrx : accountTrxs) {
			// The latest business year start not after the booking's date; bookings dated before
			// every start all share the null period.
			LocalDate trxPeriodStart = periodStarts.stream().filter(start -> !start.isAfter(accountTrx.date)).max(LocalDate::compareTo).orElse(null);
			if (!Objects.equals(trxPeriodStart, periodStart)) {
				saldos.clear();
				saldosCcy.clear();
				periodStart = trxPeriodStart;
			}
			// Debit adds and credit subtracts. Example: 100 booked from A (no saldo yet) to B
			// (saldo 40) leaves A at 100 and B at -60; these are the values stored on the booking.
			BigDecimal sollAccountSaldo = saldos.merge(accountTrx.sollAccount.id, accountTrx.amount, BigDecimal::add);
			BigDecimal habenAccountSaldo = saldos.merge(accountTrx.habenAccount.id, accountTrx.amount.negate(), BigDecimal::add);
			saldosCcy.merge(accountTrx.sollAccount.id, AccountSaldoTransaction.amountCcy(accountTrx, accountTrx.sollAccount), BigDecimal::add);
			saldosCcy.merge(accountTrx.habenAccount.id, AccountSaldoTransaction.amountCcy(accountTrx, accountTrx.habenAccount), BigDecimal::add);
			// compareTo treats 1.0 and 1.00 as equal, so a change of scale alone causes no write.
			if (!equals(sollAccountSaldo, accountTrx.sollAccountSaldo) || !equals(habenAccountSaldo, accountTrx.habenAccountSaldo)) {
				sqlRepository().execute(update, sollAccountSaldo, habenAccountSaldo, accountTrx.id);
			}
		}
		// When the last period seen is not the current one (for example, no bookings yet in the
		// latest year), every account saldo becomes zero.
		if (!Objects.equals(periodStart, currentStart)) {
			// no bookings since the start of the latest business year
			saldos.clear();
			saldosCcy.clear();
		}

		List<Account> accounts = find(Account.class, By.ALL);
		for (Account account : accounts) {
			// The saldo is the sum of the recomputed saldos of the non-group accounts that this
			// account contains; an account without bookings counts as zero.
			BigDecimal saldo = accounts.stream().filter(a -> !a.isGroup && account.contains(a)).map(a -> saldos.getOrDefault(a.id, BigDecimal.ZERO)).reduce(BigDecimal.ZERO, BigDecimal::add);
			// Groups and accounts in the tenant currency keep their stored currency saldo; other
			// accounts take the recomputed one.
			BigDecimal saldoCcy = account.isGroup || account.isTenantCurrency() ? account.saldoCcy : saldosCcy.getOrDefault(account.id, BigDecimal.ZERO);
			if (!equals(saldo, account.saldo) || !equals(saldoCcy, account.saldoCcy)) {
				account.saldo = saldo;
				account.saldoCcy = saldoCcy;
				update(account);
			}
		}
		return null;
	}

	/**
	 * Null-safe comparison by value, ignoring scale.
	 */
	private static boolean equals(BigDecimal a, BigDecimal b) {
		return a == null ? b == null : b != null && a.compareTo(b) == 0;
	}
}
