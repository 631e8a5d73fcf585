package lish.model.finance;

import java.util.Comparator;
import java.util.List;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.util.Codes;

/**
 * The accounts with a fixed role in the bookings and the length of the account numbers. There is
 * one per tenant, read with Account.get().
 */
public class AccountConfiguration implements Code {

	public static final AccountConfiguration $ = Keys.of(AccountConfiguration.class);

	public Integer id;

	@NotEmpty
	public Integer accountNumberLength = 4;

	/**
	 * The group of cash and bank accounts.
	 */
	public Account liquidGroup;

	public Account debitoren;

	public Account creditoren;

	public Account opening;

	public Account profitLoss;

	public Account privateAccount;

	public Account proprietor;

	public Account erloeseArtikel;

	public Account erloeseDienstleistungen;

	public Account aufwandArtikel;

	public Account aufwandDienstleistungen;

	public Account umsatzsteuer;

	public Account vorsteuer;

	/**
	 * The first number of an account that is not a group, 1000 for a length of 4.
	 */
	public int getNonGroupAccountNumberStart() {
		// 10 to the power of the length minus one: 4 gives 1000, 1 gives 1.
		int start = 1;
		for (int digits = 1; digits < accountNumberLength; digits++) {
			start = start * 10;
		}
		return start;
	}

	/**
	 * The active cash and bank accounts, ordered by number.
	 */
	public List<Account> liquide() {
		// Needs liquidGroup set; groups are left out, only accounts in the range of the liquid
		// group remain.
		return Codes.get(Account.class).stream().filter(a -> !a.isGroup && a.isActive() && liquidGroup.contains(a)).sorted(Comparator.comparing(a -> a.number)).toList();
	}

	/**
	 * The liquid accounts without bank details.
	 */
	public List<Account> cashAccounts() {
		// Cash and bank accounts split liquide() by whether a BankAccount has the id of the
		// account.
		return liquide().stream().filter(a -> Codes.get(BankAccount.class, a.id) == null).toList();
	}

	/**
	 * The liquid accounts with bank details, where invoices are paid to.
	 */
	public List<Account> invoiceBankAccounts() {
		return liquide().stream().filter(a -> Codes.get(BankAccount.class, a.id) != null).toList();
	}

	/**
	 * In the first business year of a sole proprietorship only the liquid accounts get an opening
	 * balance; the capital of the proprietor is their sum.
	 */
	public boolean isFirstBusinessYearRelevant(Account account) {
		// Needs liquidGroup set; true for the group itself and every account in its range.
		return liquidGroup.contains(account);
	}
}
