/*
 * Proposes and opens a new business year. The action is enabled only while every existing year has
 * a closing transaction. createObject starts the new year the day after the latest year's end, or
 * on the first of January of the current year if no year exists, and ends it one year later minus
 * a day. It derives the name and loads each account's balance as of the day before the start.
 * Saving runs OpenBusinessYearTransaction, which inserts the year, books opening entries for
 * balance accounts against the opening account, checks that the opening account nets to zero, and
 * recalculates balances.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.util.List;
import java.util.Objects;

import lish.backend.finance.AccountSaldoTransaction;
import lish.backend.finance.AccountTransaction;
import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.SaveTransaction;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;

public class BusinessYearCreator extends BusinessYearEditor {

	@Override
	public boolean isEnabled() {
		// Enabled only when no year has a null closeTrx; with no business years at all the stream
		// is empty and the action is enabled.
		return !Codes.get(BusinessYear.class).stream().anyMatch(b -> b.closeTrx == null);
	}

	@Override
	public void run() {
		if (!isEnabled()) {
			Frontend.showMessage("Es existiert bereits ein laufendes Geschäftsjahr");
			// The enabled state is refreshed so the action reflects the open year that blocked it.
			setEnabled(isEnabled());
		} else {
			super.run();
		}
	}

	@Override
	protected BusinessYear createObject() {
		initLastBusinessYearEnd();

		businessYear = new BusinessYear();
		businessYear.start = lastBusinessYearEnd != null ? lastBusinessYearEnd.plusDays(1) : LocalDate.of(Year.now().getValue(), 1, 1);
		// A start on the first of a month gives an end on the last day of the preceding month one
		// year later.
		businessYear.end = businessYear.start.plusYears(1).minusDays(1);
		businessYear.name = getName(businessYear.start, businessYear.end, "");
		businessYear.currency = Settings.get().currency;
		businessYear.closeTrx = null;
		businessYear.businessYearEditMode = BusinessYear.BusinessYearEditMode.einzelfirmaVereinfacht;
		init(businessYear);

		// Balances are read as of the day before the start, which is the state carried into the
		// new year.
		setSaldoFrom(businessYear.accounts, businessYear.start);
		
		return businessYear;
	}

	@Override
	protected void initLastBusinessYearEnd() {
		// Sorting by end descending makes findFirst return the year that ends last.
		BusinessYear lastBusinessYear = Backend.findFirst(BusinessYear.class, By.all().order(BusinessYear.$.end, false));
		lastBusinessYearEnd = lastBusinessYear != null ? lastBusinessYear.end : null;
	}
	
	public static void setSaldoFrom(List<Account> accounts, LocalDate date) {

		accounts.stream().forEach(a -> {
			// Each account gets its tenant-currency balance; only accounts in another currency
			// also get saldoCcy, from the same query with the flag set to true.
			a.saldo = Backend.execute(new AccountSaldoTransaction(a, date.minusDays(1), false));
			if (!a.isTenantCurrency()) {
				a.saldoCcy = Backend.execute(new AccountSaldoTransaction(a, date.minusDays(1), true));
			}
		});
	}
	
	/**
	 * Finds the closing entries posted on the close date of the most recently ended closed year
	 * and drops any whose id has an AccountStornoTrx; returns null when no year has been closed.
	 */
	private List<AccountTrx> getLastClosingTrxs() {
		BusinessYear lastClosedBusinessYear = Backend.findFirst(BusinessYear.class, By.field(BusinessYear.$.closeTrx, FieldOperator.notEqual, null).order(BusinessYear.$.end, false).limit(1));
		if (lastClosedBusinessYear != null) {
			LocalDate closingDate = Objects.requireNonNull(lastClosedBusinessYear.closeTrx.date);
			List<AccountTrx> closingTrxs = Backend.find(AccountTrx.class, By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.closing).and(By.field(AccountTrx.$.date, closingDate)));
			return closingTrxs.stream().filter(trx -> Backend.count(AccountStornoTrx.class, By.field(AccountStornoTrx.$.id, trx.id)) == 0).toList();
		} else {
			return null;
		}
	}
	
	@Override
	protected Form<BusinessYear> createForm() {
		Form<BusinessYear> form = super.createForm();
		// Changing the start or end rebuilds the name, and invalid input leaves the current name
		// unchanged.
		form.addDependency(BusinessYear.$.start, (start, businessYear) -> getName(start, businessYear.end, businessYear.name), BusinessYear.$.name);
		form.addDependency(BusinessYear.$.end, (end, businessYear) -> getName(businessYear.start, end, businessYear.name), BusinessYear.$.name);
		return form;
	}
	
	/**
	 * For start year Y and end year Y+1 the name is "Y/" plus the last two digits of Y+1; if both
	 * dates fall in the same year, or the end is null, it is just Y.
	 */
	private String getName(LocalDate start, LocalDate end, String name) {
		if (!InvalidValues.isInvalid(start) && !InvalidValues.isInvalid(end)) {
			name = String.valueOf(start.getYear());
			if (end != null) {
				boolean isCalendarYear = start.getYear() == end.getYear();
				if (!isCalendarYear) {
					String year = String.valueOf(end.getYear());
					name = name + "/" + year.substring(year.length() - 2, year.length());
				}
			}
		}
		return name;
	}
	
	@Override
	protected BusinessYear save(BusinessYear businessYear) {
		return Backend.execute(new OpenBusinessYearTransaction(businessYear));
	}

	@Override
	protected void finished(BusinessYear result) {
		super.finished(result);
		// Listeners are notified after the parent handling so views depending on business years
		// can refresh.
		fireChange();
	}

	public static class OpenBusinessYearTransaction extends SaveTransaction<BusinessYear> {
		private static final long serialVersionUID = 1L;

		/**
		 * Balance accounts have numbers from the non-group start up to three times it, exclusive;
		 * with a start of 1000 that is 1000 to 2999.
		 */
		public static final Criteria BALANCE_ACCOUNTS = By.field(Account.$.number, FieldOperator.greaterOrEqual, Account.get().getNonGroupAccountNumberStart())
				.and(By.field(Account.$.number, FieldOperator.less, Account.get().getNonGroupAccountNumberStart() * 3));

		public OpenBusinessYearTransaction(BusinessYear businessYear) {
			super(businessYear);
		}

		@Override
		public BusinessYear execute() {
			// Checked again inside the transaction so a second open year is refused even if the
			// frontend check is out of date.
			if (repository().count(BusinessYear.class, By.field(BusinessYear.$.closeTrx, null)) > 0) {
				throw new IllegalStateException("Es existiert bereits ein nicht abgeschlossenes Geschäftsjahr");
			}
			BusinessYear businessYear = getUnwrapped();
			// insert returns the new id, which is stored on the year before opening entries are
			// booked for it.
			businessYear.id = (Integer) insert(businessYear);
				
			Account openingAccount = Account.get().opening;

			if (businessYear.accounts != null) {
				for (Account account : repository().find(Account.class, BALANCE_ACCOUNTS)) {
					// Each balance account from the repository is matched by id to the year's
					// account carrying the loaded balance; accounts whose number starts with 1 are
					// booked as active.
					businessYear.accounts.stream().filter(a -> EqualsHelper.equalsById(account, a)).findFirst().ifPresent(a -> createOpening(businessYear, a, openingAccount, a.getFirstDigit() == 1));
				}
			}
			
			// das Eröffnungskonto sollte nun wieder 0 sein.
			BigDecimal saldo = new AccountSaldoTransaction(openingAccount, null, false).execute();
			// Each opening entry posts against the opening account, so a nonzero total means the
			// entries do not balance and the transaction is aborted.
			if (saldo.signum() != 0)   {
				throw new IllegalStateException("Eröffnungskonto muss nach allen Eröffnungsbuchungen wieder Saldo 0 haben");
			}
			
			new RecalculateSaldosTransaction().execute();
			
			return businessYear;
		}

		public void createOpening(BusinessYear businessYear, Account account, Account openingAccount, boolean active) {
			// Group accounts and accounts with a zero balance get no entry; an active account is
			// debited against the opening account, any other is credited.
			if (!account.isGroup && account.saldo.signum() != 0) {
				AccountTrx accountTrx = new AccountTrx();
				accountTrx.type = AccountTrx.AccountTrxType.opening;
				accountTrx.date = businessYear.start;
				accountTrx.amount = active ? account.getSoll() : account.getHaben();
				accountTrx.sollAccount = active ? account : openingAccount;
				accountTrx.habenAccount = active ? openingAccount : account;
				new AccountTransaction(accountTrx).execute();
			}
		}

	}
	
}
