package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;

import lish.backend.finance.AccountSaldoTransaction;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;

/**
 * Balance sheet of a chosen business year: the balance accounts with their saldo at its end
 * (before the closing bookings) and the profit or loss of the year. A selected account shows
 * its bookings below.
 */
public class BalanceReportPage extends TableDetailPage<BalanceReportPage.AccountReportItem> {

	/**
	 * True lists the balance accounts, false the profit and loss accounts. It also decides the
	 * sign of profitLoss.
	 */
	private final boolean balance;
	private final ReportOverview overview = new ReportOverview();
	private Form<ReportOverview> overviewForm;
	private AccountTrxTablePage detailPage;

	public BalanceReportPage() {
		this(true);
	}

	protected BalanceReportPage(boolean balance) {
		this.balance = balance;
	}

	@Override
	protected Frontend.FormContent getOverview() {
		overviewForm = new Form<>(true, 2);
		overviewForm.line(ReportOverview.$.businessYear, Form.readonly(ReportOverview.$.profitLoss));
		// Any change in the overview, such as picking another business year, reloads the table.
		overviewForm.setChangeListener(f -> refresh());
		overviewForm.setObject(overview);
		return overviewForm.getContent();
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { AccountReportItem.$.account.getNumberString(), AccountReportItem.$.account.name, AccountReportItem.$.account.getSoll(), AccountReportItem.$.account.getHaben() };
	}

	@Override
	protected List<AccountReportItem> load() {
		if (overview.businessYear == null) {
			// the business year of today, else the latest
			BusinessYear current = BusinessYear.getAt(LocalDate.now());
			// This stays null when no business year exists at all.
			overview.businessYear = current != null ? current : Codes.get(BusinessYear.class).stream().max(Comparator.comparing(b -> b.start)).orElse(null);
		}
		// Without any business year, the table is empty and no profit or loss is shown.
		if (overview.businessYear == null) {
			overview.profitLoss = null;
			return List.of();
		}
		List<AccountReportItem> items = Backend.execute(new AccountReportLoader(overview.businessYear, balance));
		BigDecimal total = items.stream().filter(i -> !i.account.isGroup).map(i -> i.account.saldo).reduce(BigDecimal.ZERO, BigDecimal::add);
		// the saldos of all accounts add up to zero: the balance accounts to the profit, the
		// profit and loss accounts to the profit negated
		overview.profitLoss = balance ? total : total.negate();
		// The form exists only once getOverview has run, and load can be called before that.
		if (overviewForm != null) {
			overviewForm.setObject(overview);
		}
		return items;
	}

	@Override
	protected Page getDetailPage(AccountReportItem item) {
		// One detail page is created lazily and reused for every selected row.
		if (detailPage == null) {
			detailPage = new AccountTrxTablePage();
		}
		detailPage.setObjects(List.of(item));
		return detailPage;
	}

	public static class ReportOverview {
		public static final ReportOverview $ = Keys.of(ReportOverview.class);

		public BusinessYear businessYear;

		@Decimal(2)
		public BigDecimal profitLoss;
	}

	/**
	 * An account with its saldo in the business year of the report.
	 */
	public static class AccountReportItem {
		public static final AccountReportItem $ = Keys.of(AccountReportItem.class);

		public Account account;
	}

	/**
	 * The balance (or profit and loss) accounts with the saldo of their bookings in the business
	 * year, without the closing bookings; accounts no more active only with a saldo.
	 */
	public static record AccountReportLoader(BusinessYear businessYear, boolean balance) implements Transaction<List<AccountReportItem>> {

		@Override
		public List<AccountReportItem> execute() {
			List<Account> accounts = find(Account.class, By.ALL);
			// Sorting by getSortString keeps the accounts in chart order, so group rows come
			// before their members.
			accounts.sort(Comparator.comparing(Account::getSortString));
			return accounts.stream().filter(a -> a.isBalance() == balance).map(account -> {
				// The saldo is written into the freshly read account itself, and the item carries
				// that account.
				account.saldo = AccountSaldoTransaction.saldo(account, businessYear.start, businessYear.end, false);
				AccountReportItem item = new AccountReportItem();
				item.account = account;
				return item;
			}).filter(i -> i.account.isActive() || i.account.saldo.signum() != 0).toList();
		}
	}

	/**
	 * Shows the page; without a business year it asks for one first.
	 */
	public static class BusinessYearMandatoryAction extends Action {
		private final Page page;

		public BusinessYearMandatoryAction(Page page) {
			super(page.getTitle());
			this.page = page;
		}

		@Override
		public void run() {
			// With no business year yet, BusinessYearCreator runs first and the page is shown only
			// after it finishes.
			if (Codes.get(BusinessYear.class).isEmpty()) {
				new BusinessYearCreator().run(businessYear -> {
					// Handing the new year to the report keeps load from looking it up again.
					// Other pages are shown unchanged.
					if (page instanceof BalanceReportPage reportPage) {
						reportPage.overview.businessYear = businessYear;
					}
					Frontend.show(page);
				});
			} else {
				Frontend.show(page);
			}
		}
	}
}
