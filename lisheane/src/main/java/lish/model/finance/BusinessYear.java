package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.model.common.DboBase;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;

/**
 * A business year from start to end. It is closed when it has a closing booking. While it is
 * edited, accounts holds its balance accounts with their opening saldo.
 */
public class BusinessYear extends DboBase implements Code, Rendering {

	public static final BusinessYear $ = Keys.of(BusinessYear.class);

	public enum BusinessYearEditMode {
		einzelfirmaVereinfacht,
		kompletterKontoRahmen;
	}

	/**
	 * One row of the opening balance: an asset account on the left, a liability account on the
	 * right; either side may be empty.
	 */
	public static class AccountPair {
		public static final AccountPair $ = Keys.of(AccountPair.class);

		public Account left;

		public Account right;
	}

	public Integer id;

	@Size(30)
	@NotEmpty
	public String name;

	@NotEmpty
	public LocalDate start;

	@NotEmpty
	public LocalDate end;

	@Size(3)
	@NotEmpty
	public String currency;

	/**
	 * Set by closing the year; while it is set no bookings are possible in the year.
	 */
	public AccountTrx closeTrx;

	public BusinessYearEditMode businessYearEditMode;

	public transient List<Account> accounts;

	public transient List<AccountPair> accountPairs;

	@Override
	public CharSequence render() {
		return name;
	}

	/**
	 * The business year containing the date; null if there is none.
	 */
	public static BusinessYear getAt(LocalDate date) {
		if (date == null) {
			return null;
		}
		// Start and end are inclusive; with overlapping years the first in the list wins.
		return Codes.get(BusinessYear.class).stream().filter(b -> !b.start.isAfter(date) && !b.end.isBefore(date)).findFirst().orElse(null);
	}

	/**
	 * Bookings are possible at a date unless it lies in a closed business year.
	 */
	public static boolean openAt(LocalDate date) {
		BusinessYear businessYear = getAt(date);
		// A date outside every business year, or null, counts as open.
		return businessYear == null || businessYear.closeTrx == null;
	}

	/**
	 * Pairs the asset accounts (first digit 1) with the liability accounts (first digit 2) of
	 * accounts, row by row in their order.
	 */
	public List<AccountPair> getAccountPairs() {
		// Accounts with other first digits are left out; accounts must be set.
		List<Account> left = accounts.stream().filter(a -> a.getFirstDigit() == 1).toList();
		List<Account> right = accounts.stream().filter(a -> a.getFirstDigit() == 2).toList();
		List<AccountPair> pairs = new ArrayList<>();
		// The longer side sets the rows: 3 assets and 2 liabilities give 3 pairs, the last with no
		// right account.
		for (int i = 0; i < Math.max(left.size(), right.size()); i++) {
			AccountPair pair = new AccountPair();
			pair.left = i < left.size() ? left.get(i) : null;
			pair.right = i < right.size() ? right.get(i) : null;
			pairs.add(pair);
		}
		return pairs;
	}

	/**
	 * Sum of the saldos of the accounts that are no group and of the opening of the private
	 * account (not edited here, it takes the openings of accounts created later, see
	 * AccountCreator); zero when the opening balance is balanced.
	 */
	@Decimal(2)
	public BigDecimal getSaldo() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "saldo", $.accountPairs);
		if (accounts == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal saldo = LisheaneRepository.sum(accounts.stream().filter(a -> !a.isGroup), a -> a.saldo);
		// A year without id has no opening booking of the private account yet, so only the edited
		// saldos count.
		return id != null ? saldo.add(Account.get().privateAccount.getOpeningSaldo(this)) : saldo;
	}

	public LocalDate getCreateDate() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "createDate");
		return createDate != null ? createDate.toLocalDate() : null;
	}

	public LocalDate getClosingDate() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "closingDate", $.closeTrx);
		return closeTrx != null ? closeTrx.date : null;
	}

	/**
	 * Profit (positive) or loss of the year: credits minus debits on the profit and loss accounts
	 * from start to end, without the closing bookings.
	 */
	@Decimal(2)
	public BigDecimal getProfitLoss() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "profitLoss", $.start, $.end);
		if (start == null || end == null) {
			return null;
		}
		return Backend.execute(new ProfitLossTransaction(start, end));
	}

	public static record ProfitLossTransaction(LocalDate start, LocalDate end) implements Transaction<BigDecimal> {

		@Override
		public BigDecimal execute() {
			String profitLossAccounts = "(SELECT id FROM " + $(Account.class) + " WHERE " + $(Account.$.number) + " >= ?)";
			String amount = $(AccountTrx.$.amount);
			// Cancelled bookings need no filter, as their counter bookings carry the negated
			// amount.
			String query = "SELECT SUM(CASE WHEN " + $(AccountTrx.$.habenAccount) + " IN " + profitLossAccounts + " THEN " + amount + " ELSE 0 END)"
					+ " - SUM(CASE WHEN " + $(AccountTrx.$.sollAccount) + " IN " + profitLossAccounts + " THEN " + amount + " ELSE 0 END)"
					+ " FROM " + $(AccountTrx.class) + " WHERE " + $(AccountTrx.$.date) + " >= ? AND " + $(AccountTrx.$.date) + " <= ? AND "
					+ $(AccountTrx.$.type) + " <> " + $(AccountTrx.AccountTrxType.closing);
			// First full-length number with digit 3: 1000 * 3 = 3000 for length 4, so groups like
			// 30 or 300 fall below it.
			int profitLossStart = Account.get().getNonGroupAccountNumberStart() * 3;
			// Parameters in order: the bound of each of the two subqueries, then start and end,
			// both inclusive.
			BigDecimal result = sqlRepository().execute(BigDecimal.class, query, profitLossStart, profitLossStart, start, end);
			// SUM over no bookings yields null, which counts as zero.
			return result != null ? result : BigDecimal.ZERO;
		}
	}
}
