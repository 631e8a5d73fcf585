/*
 * Inserts one booking and keeps the stored saldos consistent with it. It first computes the
 * booking's own saldos from the bookings up to its date in its business year. Only when the
 * booking lies in the latest business year does it add the amount to the saldo of both accounts
 * and of every group containing them. For accounts outside the tenant currency it also updates the
 * currency saldo.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Stores a booking and moves the saldos of its accounts and of the groups containing them. The
 * booking gets the saldos of its accounts after it (in the order of the dates). Returns the id.
 */
public record AccountTransaction(AccountTrx accountTrx, AccountTrxCcy ccy) implements Transaction<Integer> {

	public AccountTransaction(AccountTrx accountTrx) {
		this(accountTrx, null);
	}

	public AccountTransaction {
		Objects.requireNonNull(accountTrx);
	}

	@Override
	public Integer execute() {
		if (ccy != null) {
			accountTrx.ccy = ccy;
		}
		if (accountTrx.type == null) {
			accountTrx.type = AccountTrx.AccountTrxType.manual;
		}
		// The accounts are read again so that number, group membership and currency come from the
		// database and not from the booking's references.
		Account sollAccount = read(Account.class, accountTrx.sollAccount.id);
		Account habenAccount = read(Account.class, accountTrx.habenAccount.id);

		LocalDate periodStart = AccountSaldoTransaction.periodStart(accountTrx.date);
		// saldo includes the bookings already stored on the same date. So with a debit saldo of
		// 500 and an amount of 120, the booking records 620 for its debit account, while the
		// credit side subtracts the 120.
		accountTrx.sollAccountSaldo = AccountSaldoTransaction.saldo(sollAccount, periodStart, accountTrx.date, true).add(accountTrx.amount);
		accountTrx.habenAccountSaldo = AccountSaldoTransaction.saldo(habenAccount, periodStart, accountTrx.date, true).subtract(accountTrx.amount);
		Integer id = (Integer) insert(accountTrx);

		// the saldo of the accounts counts from the start of the latest business year
		LocalDate currentStart = AccountSaldoTransaction.periodStart(null);
		// A booking dated before the start of the latest business year updates no stored saldo.
		// Without any business year, every booking does.
		if (currentStart == null || !accountTrx.date.isBefore(currentStart)) {
			// Changes are merged per account id. A group holding both accounts gets +amount and
			// -amount, nets to zero, and is skipped by the signum check.
			Map<Integer, BigDecimal> changes = new LinkedHashMap<>();
			List<Account> groups = find(Account.class, By.field(Account.$.isGroup, Boolean.TRUE));
			addChange(changes, sollAccount, groups, accountTrx.amount);
			addChange(changes, habenAccount, groups, accountTrx.amount.negate());
			for (Map.Entry<Integer, BigDecimal> change : changes.entrySet()) {
				if (change.getValue().signum() != 0) {
					Account account = read(Account.class, change.getKey());
					account.saldo = account.saldo.add(change.getValue());
					update(account);
				}
			}
			updateSaldoCcy(sollAccount);
			updateSaldoCcy(habenAccount);
		}
		return id;
	}

	/**
	 * Adds the amount for the account itself and for every group whose contains accepts it.
	 */
	private static void addChange(Map<Integer, BigDecimal> changes, Account account, List<Account> groups, BigDecimal amount) {
		changes.merge(account.id, amount, BigDecimal::add);
		groups.stream().filter(g -> g.contains(account)).forEach(g -> changes.merge(g.id, amount, BigDecimal::add));
	}

	private void updateSaldoCcy(Account account) {
		if (!account.isTenantCurrency()) {
			account = read(Account.class, account.id);
			// A foreign-currency account that has no currency saldo yet starts from zero.
			BigDecimal saldoCcy = account.saldoCcy != null ? account.saldoCcy : BigDecimal.ZERO;
			account.saldoCcy = saldoCcy.add(AccountSaldoTransaction.amountCcy(accountTrx, account));
			update(account);
		}
	}
}
