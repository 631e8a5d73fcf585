/*
 * Drives the delivery and return actions of a sale the way the sale page would, but without a
 * browser, and checks their effect on stock and on the sale's status. A customer and the first
 * active stock are set up once and shared. Each test saves its own articles and sale through the
 * sale fixture, so stock numbers start from each article's initial quantity. Delivery editors run
 * up to their dialog and are then handed edited objects to validate and save. The return action is
 * picked from the sale's detail actions.
 */
package lish.frontend.stock;

import static lish.frontend.sale.SaleFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import lish.LisheaneTestSupport;
import lish.model.article.Article;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.sale.Delivery;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonPageManager;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;

public class DeliveryAndReturnTest {

	private static Person customer;
	private static Stock.StockRef stock;

	@BeforeAll
	public static void login() {
		LisheaneTestSupport.login("Admin");
		// Editors and actions need a frontend and a session to run. The JSON frontend with a page
		// manager provides both inside the test thread.
		Frontend.setInstance(new JsonFrontend());
		JsonFrontend.setSession(new JsonPageManager());
		JsonFrontend.setUseInputTypes(false);
		customer = customer("Beat", "Beispiel", "3011", "Bern");
		// Assumes at least one active stock exists, since get(0) fails on an empty list. The first
		// test checks that it is preselected as the only stock.
		stock = Stock.StockRef.getActives(Stock.StockType.stock).get(0);
	}

	@Test
	public void saleIsDeliveredInTwoPartsOutOfStock() {
		Article cup = article("Tasse", "12.50", 20);
		Article jug = article("Krug", "35.00", 10);
		// Saving a delivery sale leaves stock untouched: the cup stays at 20 until a delivery is
		// processed.
		Sale sale = save(newSale(Sale.SaleType.delivery, customer, cup, 5, jug, 2));

		ProcessSaleDeliveryEditor editor = deliveryEditor(sale);
		Delivery delivery = editor.createObject();
		assertEquals(List.of("5", "2"), qtys(delivery.positions.stream().map(p -> p.selectedQty)), "all proposed as delivered");
		assertEquals(stock.id, delivery.fromStock.id, "the only stock is preselected");
		// Delivering 3 of 5 cups and no jugs gives cup stock 20 - 3 = 17, leaves the jugs at 10
		// and marks the sale as partly delivered.
		delivery.positions.get(0).selectedQty = new BigDecimal(3);
		delivery.positions.get(1).selectedQty = BigDecimal.ZERO;
		assertTrue(validate(editor, delivery).isEmpty());
		// Saving processes and closes this delivery. The undelivered remainder turns up in a
		// different delivery, which the next editor proposes.
		Delivery first = editor.save(delivery);

		assertEquals(Delivery.DeliveryStatus.closed, first.status);
		assertEquals(Sale.SaleStatus.partly, Backend.read(Sale.class, sale.id).status);
		assertEquals(0, new BigDecimal(17).compareTo(stockQty(cup)));
		assertEquals(0, new BigDecimal(10).compareTo(stockQty(jug)));

		editor = deliveryEditor(sale);
		// A new editor for the same sale proposes the remainder: 5 - 3 = 2 cups and the 2 jugs.
		Delivery rest = editor.createObject();
		assertNotEquals(first.id, rest.id);
		assertEquals(List.of("2", "2"), qtys(rest.positions.stream().map(p -> p.qty)), "the rest stays open");
		// Delivering everything proposed closes the sale: cups 17 - 2 = 15, jugs 10 - 2 = 8, and
		// every delivery of the sale ends up closed.
		editor.save(rest);

		assertEquals(Sale.SaleStatus.closed, Backend.read(Sale.class, sale.id).status);
		assertEquals(0, new BigDecimal(15).compareTo(stockQty(cup)));
		assertEquals(0, new BigDecimal(8).compareTo(stockQty(jug)));
		assertTrue(Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).stream().allMatch(d -> d.status == Delivery.DeliveryStatus.closed));
	}

	@Test
	public void deliveredQtyMustBeBetweenZeroAndOpenQty() {
		Article plate = article("Teller", "19.90", 5);
		Sale sale = save(newSale(Sale.SaleType.delivery, customer, plate, 3));
		ProcessSaleDeliveryEditor editor = deliveryEditor(sale);
		Delivery delivery = editor.createObject();

		// The open quantity is 3, so 4 lies outside 0..3. A delivery whose only position is 0 gets
		// its own message, so something must be delivered.
		delivery.positions.get(0).selectedQty = new BigDecimal(4);
		assertEquals("Menge zwischen 0 und 3 Stk.", validate(editor, delivery).get(0).getFormattedText());
		delivery.positions.get(0).selectedQty = BigDecimal.ZERO;
		assertEquals("Keine Menge geliefert", validate(editor, delivery).get(0).getFormattedText());
	}

	@Test
	public void returnPutsArticlesBackIntoStockAndReducesTheSale() {
		Article shoe = article("Tanzschuh", "89.00", 6);
		// A direct sale takes its articles out of stock when saved: 6 - 2 = 4.
		Sale sale = save(newSale(Sale.SaleType.direct, customer, shoe, 2));
		assertEquals(0, new BigDecimal(4).compareTo(stockQty(shoe)));

		ReturnCreator returnCreator = returnAction(sale);
		assertTrue(returnCreator.isEnabled());
		// The return works on a clone of the selected sale. initializeObject fills each position's
		// return price from its sale price, 89.00 here.
		Sale returned = CloneHelper.clone((Sale) returnCreator.getSelectedOrder());
		returnCreator.initializeObject(returned, false);
		assertEquals(0, new BigDecimal("89.00").compareTo(returned.positions.get(0).priceReturn));
		returned.positions.get(0).qtyReturn = BigDecimal.ONE;
		returned.toStock = stock;
		// Returning one shoe puts it back (4 + 1 = 5) and gives the return a value of 1 × 89.00.
		// It also adds an articleReturned position with quantity -1 under the same pos number as
		// the returned position.
		returned = returnCreator.save(returned);

		assertEquals(0, new BigDecimal(5).compareTo(stockQty(shoe)));
		assertEquals(0, new BigDecimal("89.00").compareTo(returned.value));
		SalePosition returnPosition = returned.positions.stream().filter(p -> p.type == Position.PositionType.articleReturned).findFirst().get();
		assertEquals(0, BigDecimal.ONE.negate().compareTo(returnPosition.qty));
		assertEquals(returned.positions.get(0).pos, returnPosition.pos);

		// a delivery sale delivered in two parts has no single delivery to take back
		Sale delivered = save(newSale(Sale.SaleType.delivery, customer, shoe, 2));
		// Each pass opens a new editor, because the first save leaves the second shoe in a new
		// open delivery.
		for (int part = 0; part < 2; part++) {
			ProcessSaleDeliveryEditor editor = deliveryEditor(delivered);
			Delivery delivery = editor.createObject();
			delivery.positions.get(0).selectedQty = BigDecimal.ONE;
			editor.save(delivery);
		}
		// The sale is read back so the action judges the state the two deliveries left.
		assertFalse(returnAction(Backend.read(Sale.class, delivered.id)).isEnabled());
	}

	/**
	 * The editor of the sale's delivery action, run up to the dialog (which needs a browser).
	 */
	private static ProcessSaleDeliveryEditor deliveryEditor(Sale sale) {
		// show is emptied, so run goes through the action without opening a dialog and leaves the
		// editor ready for createObject, validate and save.
		ProcessSaleDeliveryEditor editor = new ProcessSaleDeliveryEditor(sale) {
			@Override
			protected void show() {
				// no browser
			}
		};
		editor.run();
		return editor;
	}

	private static List<String> qtys(Stream<BigDecimal> qtys) {
		// Quantities are compared as plain strings without trailing zeros, so 5, 5.0 and 5.000 all
		// read as "5".
		return qtys.map(q -> q.stripTrailingZeros().toPlainString()).toList();
	}

	private static List<ValidationMessage> validate(ProcessDeliveryEditor editor, Delivery delivery) {
		// Collects the editor's messages into a fresh list. An empty list means the delivery may
		// be saved.
		List<ValidationMessage> messages = new ArrayList<>();
		editor.validate(delivery, messages);
		return messages;
	}

	/**
	 * The return action as the page of the sale offers it.
	 */
	private static ReturnCreator returnAction(Sale sale) {
		// An ActionGroup built with null only collects the detail actions the sale offers on its
		// page.
		ActionGroup actions = new ActionGroup(null);
		sale.getDetailActions(actions);
		for (Action action : actions.getItems()) {
			if (action instanceof ReturnCreator returnCreator) {
				// selectionChanged hands the sale to the action, which bases isEnabled and
				// getSelectedOrder on it.
				returnCreator.selectionChanged(sale);
				return returnCreator;
			}
		}
		throw new AssertionError("no return action");
	}
}
