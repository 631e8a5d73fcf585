package lish.model.finance;

import java.math.BigDecimal;
import java.util.List;

import lish.backend.finance.AccountStornoTransaction;
import lish.backend.finance.AccountTransaction;
import lish.model.admin.Settings;
import lish.model.common.Code;

import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.ReadCriteriaTransaction;
import org.minimalj.backend.repository.ReadEntityTransaction;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

/**
 * Account of the chart of accounts. Numbers form a hierarchy by their digits: the group 102
 * contains the accounts 1020 to 1029, the group 10 the accounts 1000 to 1099. Accounts with the
 * full number length carry the bookings; the first digit 1 marks assets, 2 liabilities, from 3 on
 * profit and loss. The saldo is debit minus credit.
 */
public class Account extends Code {

	public static final Account $ = Keys.of(Account.class);

	/**
	 * Numbers of the accounts of a group: from start up to, but excluding, endExclusive.
	 */
	public record AccountRange(int start, int endExclusive) {
	}

	public Integer id;

	@NotEmpty
	public Integer number;

	@Size(3)
	@NotEmpty
	public String currency;

	@NotEmpty
	public Boolean isGroup = Boolean.FALSE;

	@NotEmpty
	public Boolean essential = Boolean.FALSE;

	@Decimal(2)
	@NotEmpty(zeroAllowed = true)
	public BigDecimal saldo = BigDecimal.ZERO;

	@Decimal(2)
	public BigDecimal saldoCcy;

	/**
	 * Not stored with the account: the BankAccount code with the id of this account.
	 */
	public transient BankAccount bankAccount;

	public static AccountConfiguration get() {
		List<AccountConfiguration> configurations = Codes.get(AccountConfiguration.class);
		// Every tenant needs a configuration; only the first of the list is used.
		if (configurations.isEmpty()) {
			throw new IllegalStateException("Keine Kontenkonfiguration vorhanden");
		}
		return configurations.get(0);
	}

	/**
	 * The range of the accounts with full number length in the group with the given number; for
	 * an account of full length only the account itself.
	 */
	public static AccountRange getRange(int accountNumber) {
		// Pads the number with zeros to the full length, e.g. length 4: 102 gives 1020 to 1030
		// (exclusive), 10 gives 1000 to 1100, 1020 only 1020.
		int factor = 1;
		for (int digits = String.valueOf(accountNumber).length(); digits < get().accountNumberLength; digits++) {
			factor = factor * 10;
		}
		return new AccountRange(accountNumber * factor, (accountNumber + 1) * factor);
	}

	@Override
	public CharSequence render() {
		return number + " " + name;
	}

	public String getNumberString() {
		// On the key object $ this returns the key of the computed property, with the fields its
		// value depends on.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "numberString", $.number);
		return number != null ? String.valueOf(number) : null;
	}

	/**
	 * The number as text, so a group comes before its accounts: 10, 100, 1000, 1020, 11.
	 */
	public String getSortString() {
		return getNumberString();
	}

	public int getFirstDigit() {
		// Assumes a positive number: a null or negative number yields -1, and such an account
		// counts as profit and loss.
		return Character.digit(String.valueOf(number).charAt(0), 10);
	}

	public boolean isBalance() {
		int firstDigit = getFirstDigit();
		return firstDigit == 1 || firstDigit == 2;
	}

	public boolean isProfitLoss() {
		return !isBalance();
	}

	public boolean isTenantCurrency() {
		return currency == null || StringUtils.equals(currency, Settings.get().currency);
	}

	public boolean contains(Account account) {
		AccountRange range = getRange(number);
		// An account of full length contains only itself; a null account or number is never
		// contained.
		return account != null && account.number != null && account.number >= range.start() && account.number < range.endExclusive();
	}

	/**
	 * The saldo on the debit side: always for assets (negative if overdrawn), for profit and loss
	 * accounts when it is not negative.
	 */
	@Decimal(2)
	public BigDecimal getSoll() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "soll", $.number, $.saldo);
		if (saldo == null || number == null) {
			return null;
		}
		int firstDigit = getFirstDigit();
		// && binds before ||: assets always, profit and loss only at zero or above, liabilities
		// never.
		return firstDigit == 1 || firstDigit > 2 && saldo.signum() >= 0 ? saldo : null;
	}

	/**
	 * The saldo on the credit side, as positive amount: always for liabilities, for profit and
	 * loss accounts when the saldo is negative.
	 */
	@Decimal(2)
	public BigDecimal getHaben() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "haben", $.number, $.saldo);
		if (saldo == null || number == null) {
			return null;
		}
		int firstDigit = getFirstDigit();
		// Liabilities always, negated so a credit saldo of -300 shows as 300; profit and loss only
		// below zero.
		return firstDigit == 2 || firstDigit > 2 && saldo.signum() < 0 ? saldo.negate() : null;
	}

	/**
	 * The saldo as debit amount, zero instead of null; editable.
	 */
	@Decimal(2)
	public BigDecimal getSoll0() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "soll0", $.saldo);
		return saldo != null ? saldo : BigDecimal.ZERO;
	}

	public void setSoll0(BigDecimal soll) {
		// Both setters write the one saldo; a cleared field stores zero, not null.
		saldo = soll != null ? soll : BigDecimal.ZERO;
	}

	/**
	 * The saldo as credit amount, zero instead of null; editable.
	 */
	@Decimal(2)
	public BigDecimal getHaben0() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "haben0", $.saldo);
		return saldo != null ? saldo.negate() : BigDecimal.ZERO;
	}

	public void setHaben0(BigDecimal haben) {
		// Credit is the negative saldo: entering 200 here sets saldo to -200.
		saldo = haben != null ? haben.negate() : BigDecimal.ZERO;
	}

	/**
	 * The opening booking of this account at the start of the business year that is not
	 * cancelled; null if there is none.
	 * 
	 * @throws IllegalStateException if there is more than one
	 */
	public AccountTrx getOpeningTransaction(BusinessYear businessYear) {
		List<AccountTrx> accountTrxs = Backend.execute(new ReadCriteriaTransaction<>(AccountTrx.class,
				By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.opening).and(By.field(AccountTrx.$.date, businessYear.start))
						.and(By.field(AccountTrx.$.sollAccount, this).or(By.field(AccountTrx.$.habenAccount, this)))), true);
		// Drops bookings marked by an AccountStornoTrx, both the cancelled ones and their counter
		// bookings.
		List<AccountTrx> openingTrxs = accountTrxs.stream().filter(trx -> Backend.execute(new ReadEntityTransaction<>(AccountStornoTrx.class, trx.id), true) == null).toList();
		if (openingTrxs.size() > 1) {
			throw new IllegalStateException("Konto " + number + " hat " + openingTrxs.size() + " Eröffnungsbuchungen im Geschäftsjahr " + businessYear.name);
		}
		return openingTrxs.isEmpty() ? null : openingTrxs.get(0);
	}

	/**
	 * The saldo of the opening booking of the business year, zero without one.
	 */
	public BigDecimal getOpeningSaldo(BusinessYear businessYear) {
		AccountTrx openingTrx = getOpeningTransaction(businessYear);
		if (openingTrx == null) {
			return BigDecimal.ZERO;
		}
		// A debit opening is positive and a credit opening negative, matching saldo as debit minus
		// credit.
		return EqualsHelper.equalsById(openingTrx.sollAccount, this) ? openingTrx.amount : openingTrx.amount.negate();
	}

	public void updateOpening(BusinessYear businessYear, BigDecimal amount, Account openingAccount) {
		updateOpening(businessYear, amount, openingAccount, businessYear);
	}

	/**
	 * Sets the opening booking of this account against the opening account to the amount: assets
	 * on the debit side, all other accounts on the credit side. An existing booking, found at the
	 * start of the year as it was before editing, is cancelled when it differs. Runs inside a
	 * transaction.
	 */
	public void updateOpening(BusinessYear businessYear, BigDecimal amount, Account openingAccount, BusinessYear preEditBusinessYear) {
		BigDecimal openingAmount = amount != null ? amount : BigDecimal.ZERO;
		boolean active = getFirstDigit() == 1;
		// Looked up by the start as it was before editing, so moving the start still finds the old
		// booking.
		AccountTrx openingTrx = getOpeningTransaction(preEditBusinessYear);
		if (openingTrx != null) {
			// compareTo ignores scale, so 100 and 100.00 count as equal.
			boolean unchanged = openingTrx.date.equals(businessYear.start) && openingTrx.amount.compareTo(openingAmount) == 0
					&& EqualsHelper.equalsById(active ? openingTrx.sollAccount : openingTrx.habenAccount, this);
			if (unchanged) {
				return;
			}
			// A changed booking is cancelled, not edited, so the old one stays with its counter
			// booking.
			new AccountStornoTransaction(openingTrx.id, openingTrx.date, null).execute();
		}
		// A zero amount leaves the account without opening booking.
		if (openingAmount.signum() != 0) {
			AccountTrx accountTrx = new AccountTrx();
			accountTrx.type = AccountTrx.AccountTrxType.opening;
			accountTrx.date = businessYear.start;
			accountTrx.amount = openingAmount;
			accountTrx.sollAccount = active ? this : openingAccount;
			accountTrx.habenAccount = active ? openingAccount : this;
			new AccountTransaction(accountTrx).execute();
		}
	}
}
