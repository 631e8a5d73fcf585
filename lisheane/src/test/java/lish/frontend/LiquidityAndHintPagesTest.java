/*
 * Opens business year 2025 directly through the backend transactions and books four manual
 * entries. It then checks the liquidity loaders and the hint page against these numbers. The
 * liquid opening is Kasse 500 plus Bank 10000, 10500 in all. The bookings give +300 in February,
 * and in March -200 rent, a 100 transfer that leaves the total unchanged, and +50. Dev stays the
 * current subject for most of the class. The hint test switches users and switches back to Dev at
 * its end.
 */
package lish.frontend;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import lish.LisheaneAuthentication;
import lish.LisheaneTestSupport;
import lish.backend.finance.AccountTransaction;
import lish.backend.report.LiquiditySaldoReportLoader;
import lish.frontend.finance.BillCreator;
import lish.frontend.finance.BusinessYearCreator;
import lish.frontend.sale.SaleFixture;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.sale.Sale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonPageManager;
import org.minimalj.repository.query.By;
import org.minimalj.security.model.UserRole;

/**
 * The liquidity dashes of the start page in the business year 2025, opened with Kasse 500, Bank
 * 10000 and Eigenkapital 10500, and the hint dash with a sale, its delivery and invoice and a bill
 * of January 2025.
 */
public class LiquidityAndHintPagesTest {

	@BeforeAll
	public static void openBusinessYearAndBook() {
		System.setProperty("MjDevMode", "true");
		LisheaneTestSupport.login("Dev");
		// The hint and saldo pages are built directly in the test, not through a session, so a
		// JSON frontend and page manager are set here.
		Frontend.setInstance(new JsonFrontend());
		JsonFrontend.setSession(new JsonPageManager());

		BusinessYear year = new BusinessYear();
		year.name = "2025";
		year.start = LocalDate.of(2025, 1, 1);
		year.end = LocalDate.of(2025, 12, 31);
		year.currency = Settings.get().currency;
		year.businessYearEditMode = BusinessYear.BusinessYearEditMode.einzelfirmaVereinfacht;
		// The year starts with the balance accounts; saldo sets the opening balance of one of them
		// by number.
		year.accounts = Backend.find(Account.class, BusinessYearCreator.OpenBusinessYearTransaction.BALANCE_ACCOUNTS);
		saldo(year, 1000, "500");
		saldo(year, 1020, "10000");
		// Eigenkapital at -10500 makes the three openings add up to zero: 500 + 10000 - 10500.
		saldo(year, 2800, "-10500");
		Backend.execute(new BusinessYearCreator.OpenBusinessYearTransaction(year));

		book("2025-02-10", 1000, 3200, "300"); // cash sale
		book("2025-03-05", 6000, 1020, "200"); // rent paid by bank
		// Debits Bank and credits Kasse; both are liquid, so the total saldo stays the same.
		book("2025-03-08", 1020, 1000, "100"); // cash to the bank, stays liquid
		book("2025-03-20", 1000, 3200, "50");
	}

	private static void saldo(BusinessYear year, int number, String saldo) {
		// Throws if the number is not among the balance accounts of the year.
		year.accounts.stream().filter(a -> a.number == number).findFirst().orElseThrow().saldo = new BigDecimal(saldo);
	}

	private static Account account(int number) {
		return Backend.find(Account.class, By.field(Account.$.number, number)).get(0);
	}

	private static void book(String date, int soll, int haben, String amount) {
		AccountTrx trx = new AccountTrx();
		trx.type = AccountTrx.AccountTrxType.manual;
		trx.date = LocalDate.parse(date);
		trx.sollAccount = account(soll);
		trx.habenAccount = account(haben);
		trx.amount = new BigDecimal(amount);
		// Stores the booking through the same transaction the application uses.
		Backend.execute(new AccountTransaction(trx));
	}

	@Test
	public void liquidityInOutSumsMoneyInAndOutOfTheLiquidAccountsPerMonth() {
		// Three months back from March 2025, newest first.
		List<LiquidityInOutPage.LiquidityInOutItem> items = Backend.execute(new LiquidityInOutPage.LiquidityInOutLoader(YearMonth.of(2025, 3), 3));
		// the openings and the transfer between Kasse and Bank are not counted
		assertEquals(List.of("03.2025 50 200 -150", "02.2025 300 0 300", "01.2025 0 0 0"),
				items.stream().map(i -> i.period + " " + plain(i.moneyIn) + " " + plain(i.moneyOut) + " " + plain(i.difference)).toList());
	}

	@Test
	public void liquiditySaldoIsTheSaldoOfTheLiquidAccountsAtTheEndOfEachDay() {
		// Worked through: 10500 + 300 = 10800 up to 4 March, minus 200 rent gives 10600 from 5
		// March. The transfer of 8 March leaves 10600.
		List<LiquiditySaldoReportLoader.LiquiditySaldoReportItem> items = Backend.execute(new LiquiditySaldoReportLoader(LocalDate.of(2025, 3, 4), LocalDate.of(2025, 3, 8)));
		assertEquals(List.of("2025-03-04 10800", "2025-03-05 10600", "2025-03-06 10600", "2025-03-07 10600", "2025-03-08 10600"),
				items.stream().map(i -> i.date + " " + plain(i.saldo)).toList());

		// the dash shows the last month up to today
		List<LiquiditySaldoReportLoader.LiquiditySaldoReportItem> dash = new LiquiditySaldoPage().load();
		// The dash runs from one month ago up to today.
		assertEquals(LocalDate.now().minusMonths(1), dash.get(0).date);
		assertEquals(LocalDate.now(), dash.get(dash.size() - 1).date);
		// With the +50 of 20 March, the last saldo is 10650.
		assertEquals("10650", plain(dash.get(dash.size() - 1).saldo));
	}

	@Test
	public void hintPageCountsWhatIsPendingForTheRolesOfTheUser() {
		// Writes through SaleFixture under the current subject, which is Dev here.
		Person customer = SaleFixture.customer("Anna", "Muster", "8001", "Zürich");
		Sale sale = SaleFixture.newSale(Sale.SaleType.delivery, customer, SaleFixture.article("Tasse", "10.00", 10), 2);
		sale.date = LocalDate.of(2025, 1, 10);
		SaleFixture.save(sale);
		Sale draft = SaleFixture.newSale(Sale.SaleType.delivery, customer, SaleFixture.article("Teller", "20.00", 10), 1);
		// A second, draft sale: the counts below stay at 1 despite two saved sales.
		draft.status = Sale.SaleStatus.draft;
		SaleFixture.save(draft);
		// A supplier bill of 10 January 2025, due 30 days later.
		bill(SaleFixture.customer("Papeterie", "Meier", "3011", "Bern"), LocalDate.of(2025, 1, 10));

		// Dev sees one hint each for the open order, the undelivered delivery, the overdue invoice
		// and the due supplier bill.
		assertEquals("<p>1 offener Auftrag</p><p>1 Lieferung noch nicht ausgeführt</p><p>1 Rechnung überfällig</p><p>1 Lieferantenrechnung fällig</p>", new LisheaneHintPage().getHtml());

		User seller = new User();
		seller.login = "Verkauf";
		seller.password.setPassword("verkauf1".toCharArray());
		seller.roles.add(new UserRole(LisheaneAuthentication.ROLE_SALE));
		seller.passwordChanged = true;
		Backend.insert(seller);
		LisheaneTestSupport.login("Verkauf");
		// A user with only the sale role sees only the order hint.
		assertEquals("<p>1 offener Auftrag</p>", new LisheaneHintPage().getHtml());

		LisheaneTestSupport.login("Admin");
		// The Admin gets the text for no hints at all.
		assertEquals("Zurzeit gibt es keine Hinweise.", new LisheaneHintPage().getHtml());
		// Restores Dev as current subject for the other tests of the class.
		LisheaneTestSupport.login("Dev");
	}

	private static void bill(Person supplier, LocalDate date) {
		Bill bill = new Bill();
		bill.init(supplier);
		bill.address = supplier.address.toLine();
		bill.date = date;
		bill.dueDate = date.plusDays(30);
		BillPosition position = new BillPosition();
		position.setOrder(bill);
		position.pos = 1;
		position.type = Position.PositionType.article;
		position.text = "Papier";
		position.qty = BigDecimal.ONE;
		position.price = new BigDecimal("100.00");
		bill.positions.add(position);
		Backend.execute(new BillCreator.BillCreatorTransaction(bill, null));
	}

	private static String plain(BigDecimal value) {
		// Strips trailing zeros, so 300.00 compares as "300".
		return value.stripTrailingZeros().toPlainString();
	}
}
