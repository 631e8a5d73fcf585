/*
 * Detail page listing the transactions of one account, filtered by a small overview form with a
 * business year and a storno flag. setObjects accepts an Account or a balance-report item, keeps
 * its account and refreshes. Every change in the overview form refreshes the list too. load passes
 * the account, year and flag to a backend loader. Columns depend on whether the account is a
 * group: group accounts show both accounts and both saldos, while others show the other account, a
 * signed amount, the account saldo, a person link, VAT and creation fields.
 */
package lish.frontend.finance;

import static lish.model.finance.AccountTrxView.$;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.backend.finance.AccountTrxViewLoader;
import lish.frontend.order.OrderBasePage;
import lish.frontend.person.PersonPage;
import lish.model.finance.Account;
import lish.model.finance.AccountTrxView;
import lish.model.finance.BusinessYear;
import lish.model.order.OrderBase;
import lish.model.order.PositionBase;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.util.DateUtils;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class AccountTrxTablePage extends TablePage<AccountTrxView> implements TableDetailPage.ChangeableDetailPage<Account> {

	private Account account;
	/**
	 * Shared state between the overview form and load. The form edits this object, and load reads
	 * its year and storno flag.
	 */
	private AccountTrxOverview overview = new AccountTrxOverview();

	@Override
	protected Frontend.FormContent getOverview() {
		Form<AccountTrxOverview> form = new Form<>(true, 2, Form.DEFAULT_COLUMN_WIDTH);
		form.line(AccountTrxOverview.$.businessYear, AccountTrxOverview.$.showStorno);
		// Each edit in the overview reloads the table with the new filter.
		form.setChangeListener(f -> this.refresh());
		form.setObject(overview);
		return form.getContent();
	}

	@Override
	public Integer getHeightBasis() {
		return 120;
	}

	@Override
	public float getHeightGrow() {
		return 0.35f;
	}

	@Override
	public void setObjects(List objects) {
		// An empty list clears the account. An object of any other type leaves the previous
		// account in place. A refresh happens in every case.
		if (objects.isEmpty()) {
			account = null;
		} else if (objects.get(0) instanceof Account) {
			account = (Account) objects.get(0);
		} else if (objects.get(0) instanceof BalanceReportPage.AccountReportItem) {
			account = ((BalanceReportPage.AccountReportItem) objects.get(0)).account;
		}
		refresh();
	}

	/**
	 * Static because it uses no page state. It formats the date and renders null as empty.
	 */
	private static final Column<AccountTrxView, LocalDate> dateColumn = new Column<AccountTrxView, LocalDate>($.date) {
		public String getHeader() {
			return Resources.getString("date");
		}

		public CharSequence render(AccountTrxView rowObject, LocalDate value) {
			return value != null ? DateUtils.format(value) : null;
		}
	};

	/**
	 * A link only for transactions that belong to an order; clicking opens that order's page.
	 * Other rows show the description shortened to 20 characters.
	 */
	private final Column<AccountTrxView, String> linkColumn = new Column<AccountTrxView, String>($.getOrderNumber()) {
		@Override
		public boolean isLink(AccountTrxView accountTrx, String order) {
			return accountTrx.hasOrder();
		}

		@Override
		public void run(AccountTrxView accountTrx) {
			if (accountTrx.hasOrder()) {
				OrderBase<? extends OrderBase<?, ? extends PositionBase<?, ?>>, ? extends PositionBase<?, ? extends OrderBase<?, ?>>> order = accountTrx.getOrder();
				Frontend.show(new OrderBasePage(order, null));
			}
		}

		@Override
		public CharSequence render(AccountTrxView accountTrx, String value) {
			if (accountTrx.hasOrder()) {
				return accountTrx.getOrderNumber();
			} else {
				return StringUtils.take(accountTrx.description, 20, true);
			}
		}
	};

	/**
	 * A link whenever the person text is non-empty. Clicking opens the person only when the order
	 * and its person both exist.
	 */
	private final static Column<AccountTrxView, String> linkContact = new Column<AccountTrxView, String>($.getPerson()) {
		@Override
		public String getHeader() {
			return Resources.getString(Person.class);
		}

		@Override
		public boolean isLink(AccountTrxView accountTrx, String person) {
			return !StringUtils.isEmpty(person);
		}

		@Override
		public void run(AccountTrxView accountTrx) {
			if (accountTrx.getOrder() != null && accountTrx.getOrder().getPerson() != null) {
				Frontend.show(new PersonPage(accountTrx.getOrder().getPerson()));
			}
		}
	};

	@Override
	protected Object[] getColumns() {
		ArrayList<Object> columns = new ArrayList<>();

		columns.add($.id);
		columns.add(dateColumn);
		columns.add($.type);

		// Building the columns requires an account to be set, since both branches read
		// account.isGroup.
		if (account.isGroup) {
			columns.add($.sollAccount);
			columns.add($.habenAccount);
			columns.add(linkColumn);
		} else {
			columns.add($.getOtherAccount());
			columns.add(linkColumn);
			columns.add(linkContact);
		}
		columns.add($.currency);
		if (account.isGroup) {
			columns.add($.amount);
			columns.add($.sollAccountSaldo);
			columns.add($.habenAccountSaldo);
			columns.add($.storno);
		} else {
			columns.add($.signedAmount);
			columns.add($.accountSaldo);
			columns.add($.storno);
			columns.add($.getVatPercent());
			columns.add($.createDate);
			columns.add($.createUser);
		}

		return columns.toArray();
	}

	@Override
	protected List<AccountTrxView> load() {
		// With no account, an empty list is returned and the backend is not called.
		if (account != null) {
			return Backend.execute(new AccountTrxViewLoader(account, overview.businessYear, overview.showStorno));
		}
		return List.of();
	}

	public static class AccountTrxOverview {
		public static final AccountTrxOverview $ = Keys.of(AccountTrxOverview.class);

		/**
		 * Defaults to the business year containing the date this object is created, with storno
		 * rows hidden.
		 */
		public BusinessYear businessYear = BusinessYear.getAt(LocalDate.now());
		public Boolean showStorno = Boolean.FALSE;
	}

}
