/*
 * Checks supplier bills of three kinds, each made by a BillCreator of the matching type, and the
 * expenses list. Each bill test fills a Bill or Purchase in memory and saves it through the
 * creator. It then checks the stored status, values and the bookings the fixture helper returns,
 * and finally looks at the result through a logged-in JsonSession on the bill list. The supplier
 * and the two articles are stored once in start and shared by all tests, so rows are found by bill
 * number, not by their place in the list.
 */
package lish.frontend.finance;

import static lish.frontend.purchase.PurchaseFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lish.JsonSession;
import lish.LisheaneAuthentication;
import lish.LisheaneTestSupport;
import lish.backend.order.SaveOrderTransaction;
import lish.frontend.purchase.BillTablePage;
import lish.model.article.Article;
import lish.model.finance.Account;
import lish.model.finance.Expense;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Invoice;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

/**
 * Bills of suppliers, unpaid, paid and from a purchase, and the expenses list, through
 * the bill creator, the booking it runs and the pages of the web application.
 */
public class BillAndExpenseJobsTest {

	/**
	 * Shared by every test, so each saved bill and purchase points at the same stored supplier and
	 * articles.
	 */
	private static Person supplier;
	private static Article board, glue;

	/**
	 * Runs once before all tests: the dev-mode property is set first, then the Dev login, and the
	 * fixtures are stored under that login.
	 */
	@BeforeAll
	public static void start() {
		System.setProperty("MjDevMode", "true");
		LisheaneTestSupport.login("Dev");
		supplier = supplier("Holzwaren Meier AG");
		board = article("ART-1", "Eichenbrett 2m", "45.00");
		glue = article("ART-2", "Leim 1kg", "12.50");
	}

	/**
	 * The tests rely on the creator's initialization leaving a first position at index 0, which
	 * they fill in place; the supplier is set only after initialization.
	 */
	private static Bill newBill(BillCreator creator) {
		Bill bill = new Bill();
		bill.init();
		creator.initializeObject(bill, true);
		supplier(bill, supplier);
		return bill;
	}

	/**
	 * contains is called on the row's list of cell texts, so it matches a cell equal to the
	 * number, not a substring; orElseThrow fails the test when no such row is listed.
	 */
	private static List<String> billRow(JsonSession session, String number) {
		return session.rows().stream().filter(r -> r.contains(number)).findFirst().orElseThrow();
	}

	@Test
	public void unpaidBillIsBookedOnTheCreditorsAndListedWithItsOpenValue() {
		BillCreator creator = new BillCreator(BillCreator.BillCreatorType.unpaid);
		Bill bill = newBill(creator);
		// 3 × 24.00 gives 72 for the first position and 2 × 4.00 gives 8 for the second, 80 in
		// all.
		position(bill.positions.get(0), board, "3", "24.00");
		BillPosition glues = position(new BillPosition(), glue, "2", "4.00");
		glues.bill = bill;
		// Numbered 2 and linked back to the bill, since position 1 is the one created by the
		// initialization.
		glues.pos = 2;
		bill.positions.add(glues);
		Bill saved = creator.save(bill);

		assertEquals(Invoice.InvoiceStatus.open, saved.status);
		// the value of each position is kept with the bill, the total is their sum
		assertEquals(List.of("72", "8"), saved.positions.stream().map(p -> p.value.stripTrailingZeros().toPlainString()).toList());
		// compareTo ignores the scale, so 80 equals a stored 80.00.
		assertEquals(0, new BigDecimal("80").compareTo(saved.value));
		assertEquals(0, BigDecimal.ZERO.compareTo(saved.valuePaid));
		assertEquals(List.of("4200/2000 80"), bookings(saved));

		// The bill list is opened by the text of its menu action, looked up by the page class's
		// simple name plus ".action".
		JsonSession session = new JsonSession().login("Dev", "1234").click(Resources.getString(BillTablePage.class.getSimpleName() + ".action"));
		List<String> row = billRow(session, saved.number);
		assertTrue(row.containsAll(List.of("Holzwaren Meier AG", EnumUtils.getText(Invoice.InvoiceStatus.open))), row.toString());
		// The last two cells hold the value and the open amount; with nothing paid, both are
		// 80.00.
		assertEquals(List.of("80.00", "80.00"), row.subList(row.size() - 2, row.size()));
		// Opening the bill by its number shows its page, titled with the bill class's caption and
		// the number.
		session.open(saved.number);
		assertEquals(Resources.getString(Bill.class) + " " + saved.number, session.shownPage());
	}

	@Test
	public void paidBillNeedsTheAccountItIsPaidFromAndIsBookedOnIt() {
		BillCreator creator = new BillCreator(BillCreator.BillCreatorType.paid);
		Bill bill = newBill(creator);
		assertEquals(Invoice.InvoiceStatus.paid, bill.status);
		position(bill.positions.get(0), glue, "2", "8.00");
		List<ValidationMessage> messages = new ArrayList<>();
		// Before an account is chosen, validation yields exactly one message, keyed by the account
		// property.
		creator.validateOrder(bill, messages);
		assertEquals(List.of(Keys.getProperty(Bill.$.account)), messages.stream().map(ValidationMessage::getKey).toList());

		// The bill is paid from account 1000, looked up in the store; 2 × 8.00 gives 16, paid in
		// full.
		bill.account = Backend.find(Account.class, By.field(Account.$.number, 1000)).get(0);
		Bill saved = creator.save(bill);

		assertEquals(Invoice.InvoiceStatus.paid, saved.status);
		assertEquals(0, new BigDecimal("16").compareTo(saved.valuePaid));
		assertEquals(List.of("4200/1000 16"), bookings(saved));
		// paid bills are done, the list shows them when the status filter is cleared
		JsonSession session = new JsonSession().login("Dev", "1234").click(Resources.getString(BillTablePage.class.getSimpleName() + ".action"));
		// Under the default status filter the paid bill is not among the rows.
		assertFalse(session.rows().stream().anyMatch(r -> r.contains(saved.number)));
		List<String> row = billRow(session.set(Resources.getString("OrderFilter.status"), null), saved.number);
		// Column 2 holds the status; the last two cells hold the value 16.00 and, fully paid, an
		// open amount of 0.00.
		assertEquals(List.of(EnumUtils.getText(Invoice.InvoiceStatus.paid), "16.00", "0.00"), List.of(row.get(2), row.get(row.size() - 2), row.get(row.size() - 1)));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void expenseWithEmptyRowIsRefusedUntilQuantityAndPriceAreEntered() {
		// Saves the new-expense dialog with only the account chosen, leaving its row empty.
		JsonSession session = new JsonSession().login("Dev", "1234").click(Resources.getString(BillTablePage.class.getSimpleName() + ".action")).click(Resources.getString("ExpenseCreator")).choose("Konto", "1000 Kasse").save();
		// The refusal comes as validation messages on the quantity and price fields, not as an
		// error.
		assertNull(session.output.get("error"));
		assertEquals(List.of("Menge erforderlich", "Preis erforderlich"), List.of("Menge", "Preis").stream().map(c -> session.component(c).get("validationMessage")).toList());

		// The price field's input id is dug out of the component map, and its value is sent as a
		// changedValue for that id.
		Map<String, Object> price = (Map<String, Object>) ((Map<String, Object>) session.component("Preis").get("component")).get("input");
		session.set("Menge", "2").send(Map.of("changedValue", Map.of(price.get("id"), "10.00")));
		// closeDialog in the output shows the save was accepted; 2 × 10.00 = 20.00 is then found
		// as a paid Bill.
		assertTrue(session.save().output.containsKey("closeDialog"));
		assertTrue(Backend.find(Bill.class, By.ALL).stream().anyMatch(b -> b.status == Invoice.InvoiceStatus.paid && new BigDecimal("20.00").compareTo(b.value) == 0));
	}

	@Test
	public void billFromAPurchaseTakesItsPositionsAndIsLinkedToIt() {
		Purchase purchase = new Purchase();
		purchase.init();
		supplier(purchase, supplier);
		PurchasePosition position = position(new PurchasePosition(), board, "5", "30.00");
		position.purchase = purchase;
		position.pos = 1;
		purchase.positions.add(position);
		// Stored through the order transaction; the returned instance carries the id and number
		// used below.
		purchase = Backend.execute(new SaveOrderTransaction<Purchase, PurchasePosition>(purchase));

		BillCreator creator = new BillCreator(BillCreator.BillCreatorType.basedOnPurchase);
		// from hands the purchase to the creator; isEnabled is then true, and initialization
		// copies the purchase's supplier and positions.
		creator.from(purchase);
		assertTrue(creator.isEnabled());
		Bill bill = new Bill();
		bill.init();
		creator.initializeObject(bill, true);
		assertEquals(supplier.id, bill.supplier.id);
		assertEquals(List.of(board.id), bill.positions.stream().map(p -> p.article.id).toList());
		Bill saved = creator.save(bill);

		// 5 × 30.00 = 150.
		assertEquals(0, new BigDecimal("150").compareTo(saved.value));
		assertEquals(List.of("4200/2000 150"), bookings(saved));
		// Read back from the store, so the bill link set when the bill was saved is seen.
		Purchase billed = Backend.read(Purchase.class, purchase.id);
		assertEquals(saved.id, billed.bill.id);
		assertEquals(List.of(saved.number), billed.getRelatedOrders().stream().map(o -> o.number).toList());
		// From the bill's side only related orders of type Purchase are kept, and they must be
		// exactly this purchase.
		assertEquals(List.of(purchase.number), Backend.read(Bill.class, saved.id).getRelatedOrders().stream().filter(o -> o.orderType == OrderView.OrderType.Purchase).map(o -> o.number).toList());
	}

	@Test
	public void expensesAreListed() {
		// Stored directly, without a creator, with number SP-1, today's date and the logged-in
		// user's department.
		Expense expense = new Expense();
		expense.number = "SP-1";
		expense.date = LocalDate.now();
		expense.department = LisheaneAuthentication.getDepartment();
		supplier(expense, supplier);
		Backend.insert(expense);

		// The anonymous subclass only exposes the page's load, so the rows can be checked without
		// a session.
		List<OrderView> rows = new ExpenseTablePage() {
			List<OrderView> rows() {
				return load();
			}
		}.rows();
		OrderView row = rows.stream().filter(o -> "SP-1".equals(o.number)).findFirst().orElseThrow();
		assertEquals("Holzwaren Meier AG", row.getNames());
		// The expense is listed with status paid although none was set on it.
		assertEquals(OrderStatus.paid, row.status);
	}
}
