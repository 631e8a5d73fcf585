/*
 * Exercises the purchase side of the web application: purchases made and changed through the
 * purchase editor, direct purchases that book stock and raise a supplier bill, and intakes saved
 * against a purchase. Setup creates one supplier and two articles once, stored in static fields
 * that every test reuses. Each test builds orders the way the editors do (init, then
 * initializeObject, then filling positions, then save), then reads the result back through the
 * backend and through a JSON web session that lists and opens the saved order. Stock and bill
 * checks rely on the backend's stored transactions, not on what save returns.
 */
package lish.frontend.purchase;

import static lish.frontend.purchase.PurchaseFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import lish.JsonSession;
import lish.LisheaneTestSupport;
import lish.backend.order.SaveOrderTransaction;
import lish.frontend.article.StockQtyTablePage;
import lish.model.article.Article;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Invoice;
import lish.model.stock.Stock;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.EnumUtils;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

/**
 * Purchases, direct purchases into the stock and intakes through the editors, pages and
 * transactions of the web application, logged in as the dev user with all roles.
 */
public class PurchaseJobsTest {

	/**
	 * Shared by all tests; any quantity bought into stock for these articles adds up over the
	 * tests that run in this class.
	 */
	private static Person supplier;
	private static Article board, glue;

	/**
	 * Runs once: dev mode is switched on and the user logged in before the fixture saves the
	 * supplier and the two articles the tests buy.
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
	 * Prepares a new purchase as the editor does: the purchase is initialized, the editor fills it
	 * as a new object, and only then is the shared supplier set on it.
	 */
	private static Purchase newPurchase(PurchaseEditor editor) {
		Purchase purchase = new Purchase();
		purchase.init();
		editor.initializeObject(purchase, true);
		supplier(purchase, supplier);
		return purchase;
	}

	@Test
	public void purchaseFromTheArticleFollowUpIsSavedListedAndOpenedOnItsPage() {
		// An editor made for an article is enabled without any selection.
		PurchaseEditor editor = new PurchaseEditor(glue);
		assertTrue(editor.isEnabled());
		Purchase purchase = newPurchase(editor);
		// The editor's initialization already puts the chosen article into the first position, so
		// only quantity and price are filled in.
		assertEquals(glue.id, purchase.positions.get(0).article.id);
		position(purchase.positions.get(0), glue, "20", "8.00");
		// A position added by hand needs its back reference to the purchase and its position
		// number, which the editor's first position already has.
		PurchasePosition boards = position(new PurchasePosition(), board, "5", "30.00");
		boards.purchase = purchase;
		boards.pos = 2;
		purchase.positions.add(boards);
		Purchase saved = editor.save(purchase);

		assertEquals(Purchase.PurchaseStatus.open, saved.status);
		// 20 × 8.00 = 160 plus 5 × 30.00 = 150 gives 310; compareTo is used so a stored scale such
		// as 310.00 still matches.
		assertEquals(0, new BigDecimal("310").compareTo(saved.value));
		assertEquals(2, saved.positions.size());

		JsonSession session = new JsonSession().login("Dev", "1234").click(Resources.getString(PurchaseTablePage.class));
		// The table row of this purchase is found by its number; the row fails the test with
		// orElseThrow if the purchase is not listed.
		List<String> row = session.rows().stream().filter(r -> r.contains(saved.number)).findFirst().orElseThrow();
		assertTrue(row.containsAll(List.of("Holzwaren Meier AG", EnumUtils.getText(Purchase.PurchaseStatus.open), "310.00")), row.toString());
		session.open(saved.number);
		// Opening the number shows the purchase page, titled with the purchase resource name and
		// the number.
		assertEquals(Resources.getString(Purchase.class) + " " + saved.number, session.shownPage());
	}

	@Test
	public void withoutArticleTheEditorChangesTheSelectedPurchaseAsLongAsItIsNotClosed() {
		PurchaseEditor creator = new PurchaseEditor(board);
		Purchase purchase = newPurchase(creator);
		position(purchase.positions.get(0), board, "2", "30.00");
		Purchase saved = creator.save(purchase);

		// Without an article the editor has nothing to edit until a purchase is selected.
		PurchaseEditor editor = new PurchaseEditor((Article) null);
		assertFalse(editor.isEnabled());
		editor.selectionChanged(saved);
		assertTrue(editor.isEnabled());
		// The saved purchase is cloned so the later check can compare against its unchanged id and
		// number; false initializes it as an existing object.
		Purchase edited = CloneHelper.clone(saved);
		editor.initializeObject(edited, false);
		edited.yourReference = "AB-99";
		edited.positions.get(0).qty = new BigDecimal("3");
		Purchase result = editor.save(edited);
		assertEquals(List.of(saved.id, saved.number, "AB-99"), List.of(result.id, result.number, result.yourReference));
		// The quantity raised from 2 to 3 at 30.00 gives 90.
		assertEquals(0, new BigDecimal("90").compareTo(result.value));

		// The status is changed only in memory; the new editor judges the selection it is given,
		// and a closed purchase disables it.
		result.status = Purchase.PurchaseStatus.closed;
		PurchaseEditor closedEditor = new PurchaseEditor((Article) null);
		closedEditor.selectionChanged(result);
		assertFalse(closedEditor.isEnabled());
	}

	@Test
	public void directPurchaseIsClosedBookedIntoTheChosenStockAndBilled() {
		// The first active stock of type stock, against which the creator's preselection is
		// checked.
		Stock.StockRef stock = Stock.StockRef.getActives(Stock.StockType.stock).get(0);
		DirectPurchaseCreator creator = new DirectPurchaseCreator();
		Purchase purchase = new Purchase();
		purchase.init();
		creator.initializeObject(purchase, true);
		// the only active stock is preselected
		assertEquals(stock.id, purchase.toStock.id);
		supplier(purchase, supplier);
		position(purchase.positions.get(0), board, "10", "25.00");
		PurchasePosition glues = position(new PurchasePosition(), glue, "4", "7.50");
		glues.purchase = purchase;
		glues.pos = 2;
		purchase.positions.add(glues);
		Purchase saved = creator.save(purchase);

		// A direct purchase is saved already closed, unlike the open purchase of the editor.
		assertEquals(Purchase.PurchaseStatus.closed, saved.status);
		List<Object> positionIds = saved.positions.stream().map(p -> (Object) p.id).toList();
		// Only the stock transactions of this purchase's own positions are kept, so earlier tests'
		// bookings do not count.
		List<StockTrx> trxs = Backend.find(StockTrx.class, By.ALL).stream().filter(t -> t.purchasePosition != null && positionIds.contains(t.purchasePosition.id)).toList();
		assertEquals(2, trxs.size());
		assertTrue(trxs.stream().allMatch(t -> t.type == StockTrxType.purchase && t.toStock.id.equals(stock.id)));
		// Expects board's only stock quantity to be these 10, which holds while no other test of
		// this class books board into a stock.
		assertEquals(List.of(stock.name + " 10"), stockQtys(board));

		// the bill of the supplier is open, booked on the creditors and belongs to the purchase
		Bill bill = Backend.read(Bill.class, saved.bill.id);
		assertEquals(Invoice.InvoiceStatus.open, bill.status);
		// 10 × 25.00 = 250 plus 4 × 7.50 = 30 gives the bill value of 280.
		assertEquals(0, new BigDecimal("280").compareTo(bill.value));
		assertEquals(supplier.id, bill.supplier.id);
		// The bill carries exactly one booking for the full 280, given as the account pair and the
		// amount.
		assertEquals(List.of("4200/2000 280"), bookings(bill));
		assertTrue(Backend.read(Purchase.class, saved.id).getRelatedOrders().stream().anyMatch(o -> bill.number.equals(o.number)));
	}

	@Test
	public void directPurchasesAddToTheQuantityInStockThatTheStockPageShows() {
		// A fresh article, so its stock holds only what the two purchases below bring in.
		Article screws = article("ART-3", "Schrauben", "5.00");
		for (String qty : List.of("100", "50")) {
			DirectPurchaseCreator creator = new DirectPurchaseCreator();
			Purchase purchase = new Purchase();
			purchase.init();
			creator.initializeObject(purchase, true);
			supplier(purchase, supplier);
			position(purchase.positions.get(0), screws, qty, "0.10");
			creator.save(purchase);
		}
		String stock = Stock.StockRef.getActives(Stock.StockType.stock).get(0).name;
		// The two direct purchases add up: 100 + 50 = 150 in the first active stock.
		assertEquals(List.of(stock + " 150"), stockQtys(screws));

		JsonSession session = new JsonSession().login("Dev", "1234").click(Resources.getString(StockQtyTablePage.class));
		// The article cell only has to contain the name, as it may show more than the name alone.
		assertTrue(session.rows().stream().anyMatch(r -> r.containsAll(List.of(stock, "150")) && r.stream().anyMatch(c -> c.contains("Schrauben"))), session.rows().toString());
	}

	@Test
	public void intakesAreListedWithTheirStatusAndRelatedToTheirPurchase() {
		PurchaseEditor editor = new PurchaseEditor(board);
		Purchase purchase = newPurchase(editor);
		position(purchase.positions.get(0), board, "8", "30.00");
		purchase = editor.save(purchase);

		// The intake is built by hand and saved through the order transaction instead of an
		// editor, copying data from the purchase and referring to it.
		Intake intake = new Intake();
		intake.init();
		intake.from(purchase);
		intake.purchase = purchase;
		intake.toStock = Stock.StockRef.getActives(Stock.StockType.stock).get(0);
		IntakePosition position = new IntakePosition();
		position.intake = intake;
		position.purchasePosition = purchase.positions.get(0);
		// All 8 ordered boards are taken in by this single position.
		position.qty = new BigDecimal("8");
		intake.positions.add(position);
		Intake saved = Backend.execute(new SaveOrderTransaction<Intake, IntakePosition>(intake));

		JsonSession session = new JsonSession().login("Dev", "1234").click(Resources.getString(IntakeTablePage.class));
		// new intakes come from a direct purchase or as a production of type intake
		assertTrue(session.has(Resources.getString(DirectPurchaseCreator.class)) && session.has(EnumUtils.getText(StockTrxType.intake)));
		List<String> row = session.rows().stream().filter(r -> r.contains(saved.number)).findFirst().orElseThrow();
		assertTrue(row.containsAll(List.of(EnumUtils.getText(Intake.IntakeStatus.open), "Holzwaren Meier AG")), row.toString());
		session.open(saved.number);
		assertEquals(Resources.getString(Intake.class) + " " + saved.number, session.shownPage());

		// The relation is kept both ways: the intake lists the purchase and the purchase lists the
		// intake.
		assertEquals(List.of(purchase.number), Backend.read(Intake.class, saved.id).getRelatedOrders().stream().map(o -> o.number).toList());
		List<OrderView> related = Backend.read(Purchase.class, purchase.id).getRelatedOrders();
		assertEquals(List.of(saved.number), related.stream().map(o -> o.number).toList());
	}
}
