package lish.frontend.finance;

import java.util.Comparator;
import java.util.List;

import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;
import org.minimalj.util.EqualsHelper;

/**
 * Start page dash with the saldos of the liquid accounts, the debtors and the creditors.
 */
public class BalanceDash extends TablePage<Account> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { Account.$.name, Account.$.getSoll(), Account.$.getHaben() };
	}

	/**
	 * Since && binds tighter than ||, the debitoren and creditoren accounts are listed even when
	 * they are groups or inactive. Other accounts need to be active, non-group members of the
	 * liquid group. Rows are sorted by account number.
	 */
	@Override
	protected List<Account> load() {
		AccountConfiguration configuration = Account.get();
		// read again, the accounts of the cached configuration may hold an old saldo
		return Backend.find(Account.class, By.ALL).stream()
				.filter(a -> !a.isGroup && a.isActive() && configuration.liquidGroup.contains(a)
						|| EqualsHelper.equalsById(a, configuration.debitoren) || EqualsHelper.equalsById(a, configuration.creditoren))
				.sorted(Comparator.comparing(a -> a.number)).toList();
	}
}
