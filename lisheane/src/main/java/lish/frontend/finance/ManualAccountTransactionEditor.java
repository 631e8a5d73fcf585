/*
 * Enters a manual booking. The new object is typed manual and dated today. The form offers date,
 * amount, debit and credit account and text; both account boxes list the active non-group accounts
 * sorted by number. Validation rejects a date in a closed business year. Saving runs
 * AccountTransaction in the backend and returns the new booking's id as a long.
 */
package lish.frontend.finance;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;

import lish.backend.finance.AccountTransaction;
import lish.frontend.util.MoneyFormElement;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.Codes;

/**
 * A manual booking: date, debit and credit account, amount and text. Returns the id of the
 * stored booking.
 */
public class ManualAccountTransactionEditor extends Editor<AccountTrx, Long> {

	@Override
	protected AccountTrx createObject() {
		AccountTrx accountTrx = new AccountTrx();
		accountTrx.type = AccountTrx.AccountTrxType.manual;
		accountTrx.date = LocalDate.now();
		return accountTrx;
	}

	@Override
	protected Form<AccountTrx> createForm() {
		// Group accounts are left out because a booking goes to a single account. The list is
		// built once per form and shared by both combo boxes.
		List<Account> accounts = Codes.get(Account.class).stream().filter(a -> !a.isGroup && a.isActive()).sorted(Comparator.comparing(a -> a.number)).toList();
		Form<AccountTrx> form = new Form<>(2);
		form.line(AccountTrx.$.date, new MoneyFormElement(AccountTrx.$.amount, true));
		form.line(new ComboBoxFormElement<>(AccountTrx.$.sollAccount, accounts), new ComboBoxFormElement<>(AccountTrx.$.habenAccount, accounts));
		form.line(AccountTrx.$.description);
		return form;
	}

	@Override
	protected void validate(AccountTrx accountTrx, List<ValidationMessage> validationMessages) {
		// A missing date gets no message from this check; only a set date is tested against the
		// open business years.
		if (accountTrx.date != null && !BusinessYear.openAt(accountTrx.date)) {
			validationMessages.add(new ValidationMessage(AccountTrx.$.date, "Datum nicht mehr möglich (Geschäftsjahr abgeschlossen)"));
		}
	}

	@Override
	protected Long save(AccountTrx accountTrx) {
		return Backend.execute(new AccountTransaction(accountTrx)).longValue();
	}
}
