/*
 * Exercises the sale side of the web application: offers turned into sales, new sales of each type
 * with the deliveries and invoices they produce, editing, confirming, cancelling and deleting
 * sales, partial deliveries invoiced part by part, refused empty rows, and stock taken out by
 * direct sales and consumptions. Setup logs in once, installs a JSON frontend with a page manager
 * so the actions run here have a frontend, and saves two customers and three articles with opening
 * stock that all tests share. Tests drive either the creators, editors and actions directly or a
 * JsonSession that clicks through the pages and dialogs. Results are read back from the backend,
 * deliveries by their sale, invoices through the order loader.
 */
package lish.frontend.sale;

import static lish.frontend.sale.SaleFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.stream.Stream;

import lish.JsonSession;
import lish.LisheaneTestSupport;
import lish.backend.order.OrderLoader;
import lish.frontend.stock.ProcessDeliveryEditor;
import lish.model.article.Article;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.OfferPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonPageManager;
import org.minimalj.frontend.page.Routing;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class SaleJobsTest {

	/**
	 * Shared customers and articles; stock taken from them and orders made for them accumulate
	 * over the tests.
	 */
	private static Person anna, beat;
	private static Article cup, plate, jug;

	/**
	 * Opening stock: 20 cups at 12.50, 20 plates at 19.90 and 10 jugs at 35.00.
	 */
	@BeforeAll
	public static void createCustomersAndArticles() {
		System.setProperty("MjDevMode", "true");
		LisheaneTestSupport.login("Admin");
		Frontend.setInstance(new JsonFrontend());
		JsonFrontend.setSession(new JsonPageManager());
		anna = customer("Anna", "Muster", "8001", "Zürich");
		beat = customer("Beat", "Beispiel", "3011", "Bern");
		cup = article("Tasse", "12.50", 20);
		plate = article("Teller", "19.90", 20);
		jug = article("Krug", "35.00", 10);
	}

	@Test
	public void offerBecomesSaleWithItsPositions() {
		Offer offer = new Offer();
		offer.init(anna);
		offer.address = anna.address.toLine();
		offer.status = Offer.OfferStatus.open;
		addPosition(offer, cup, "4");
		addPosition(offer, jug, "2");
		offer = new NewOfferMenu().save(offer);
		assertTrue(offer.number.startsWith("OF-"), offer.number);
		// 4 cups × 12.50 = 50 plus 2 jugs × 35.00 = 70 gives 120.00.
		assertEquals(0, new BigDecimal("120.00").compareTo(offer.value));

		OfferTablePage.SaleFromOfferAction action = new OfferTablePage.SaleFromOfferAction();
		action.selectionChanged(offer);
		assertTrue(action.isEnabled());
		// One-element array so the finished listener, a lambda, can hand back the created order.
		OrderBase<?, ?>[] result = new OrderBase[1];
		action.setFinishedListener(order -> result[0] = order);
		action.run();

		Sale sale = Backend.read(Sale.class, result[0].id);
		assertEquals(anna.id, sale.customer.id);
		assertEquals(Sale.SaleStatus.open, sale.status);
		assertEquals(List.of(cup.number + " 4", jug.number + " 2"), numbersAndQtys(sale.positions));
		assertEquals(0, new BigDecimal("120.00").compareTo(sale.value));
		// The new sale gets one delivery with the same article quantities as the offer.
		assertEquals(List.of(cup.number + " 4", jug.number + " 2"), deliveryQtys(deliveries(sale).get(0)));

		Offer accepted = Backend.read(Offer.class, offer.id);
		assertEquals(Offer.OfferStatus.accepted, accepted.status);
		assertEquals(sale.id, accepted.sale.id);
		// Once accepted, the offer no longer appears among the offers that are not done.
		assertFalse(offers(OrderStatus.notDone).contains(offer.number), "an accepted offer is done");
	}

	@Test
	public void offerDialogTakesTheCustomerOfTheChosenSuggestion() {
		// A second customer named Anna, so the chosen suggestion, not the typed name, decides the
		// offer's customer.
		Person annaSchmid = customer("Anna", "Schmid", "4051", "Basel");
		JsonSession session = new JsonSession().login("Dev", "1234").click(Resources.getString("NewOfferMenu"));
		// Sends the rendered person as the changed value of the customer input, as picking the
		// suggestion does.
		session.send(Map.of("changedValue", Map.of(session.input("Kunde").get("id"), Rendering.toString(annaSchmid))));
		assertTrue(session.save().output.containsKey("closeDialog"));
		// Exactly one offer exists for this customer, and it took her address line.
		assertEquals(List.of(annaSchmid.address.toLine()), Backend.find(Offer.class, By.field(Offer.$.customer, annaSchmid)).stream().map(o -> o.address).toList());
	}

	@Test
	public void newDeliverySaleStoresItsDeliveryAndInvoice() {
		Sale sale = newSale(Sale.SaleType.delivery, beat, cup, 5, plate, 3);
		assertEquals(Sale.SaleStatus.open, sale.status);
		sale = save(sale);

		assertTrue(sale.number.startsWith("AT-"), sale.number);
		// 5 × 12.50 = 62.50 plus 3 × 19.90 = 59.70 gives 122.20, which the invoice and the
		// invoiced value repeat.
		assertEquals(0, new BigDecimal("122.20").compareTo(sale.value));
		Delivery delivery = deliveries(sale).get(0);
		assertEquals(Delivery.DeliveryStatus.open, delivery.status);
		assertEquals(List.of(cup.number + " 5", plate.number + " 3"), deliveryQtys(delivery));
		Invoice invoice = invoices(sale).get(0);
		assertEquals(Invoice.InvoiceStatus.open, invoice.status);
		assertEquals(0, new BigDecimal("122.20").compareTo(invoice.value));
		assertEquals(invoice.id, sale.invoice.id);
		assertEquals(0, new BigDecimal("122.20").compareTo(sale.valueInvoiced));
	}

	@Test
	public void draftOrProjectSaleWithoutPaymentTypeGetsNoInvoice() {
		Sale draft = newSale(Sale.SaleType.delivery, anna, cup, 1);
		// A draft sale gets a draft delivery and no invoice.
		draft.status = Sale.SaleStatus.draft;
		draft = save(draft);
		assertEquals(Delivery.DeliveryStatus.draft, deliveries(draft).get(0).status);
		assertTrue(invoices(draft).isEmpty());

		Sale project = newSale(Sale.SaleType.project, anna, jug, 3);
		// A project sale comes without a payment type; once saved it has neither delivery nor
		// invoice.
		assertNull(project.paymentType);
		project = save(project);
		assertTrue(deliveries(project).isEmpty());
		assertTrue(invoices(project).isEmpty());
	}

	@Test
	public void editConfirmCancelAndDeleteSales() {
		Sale sale = newSale(Sale.SaleType.delivery, anna, cup, 2, jug, 1);
		sale.status = Sale.SaleStatus.draft;
		SalePosition group = new SalePosition();
		group.setOrder(sale);
		group.type = Position.PositionType.group;
		group.text = "Geschirr";
		// A group position is inserted next to the first one; the edit below therefore looks for
		// the first article position rather than the first position.
		Position.insertPosition(sale.positions, group, sale.positions.get(0), false);
		sale = save(sale);

		// the editor changes a quantity: the delivery follows
		SaleEditor editor = new SaleEditor();
		Sale edited = CloneHelper.clone(sale);
		editor.initializeObject(edited, false);
		// The first article position is the cup; its quantity goes from 2 to 6.
		edited.positions.stream().filter(p -> p.type == Position.PositionType.article).findFirst().get().qty = new BigDecimal(6);
		sale = editor.save(edited);
		// 6 × 12.50 = 75 plus 1 jug at 35.00 gives 110.00, and the delivery takes the new
		// quantity.
		assertEquals(0, new BigDecimal("110.00").compareTo(sale.value));
		assertEquals(List.of(cup.number + " 6", jug.number + " 1"), deliveryQtys(deliveries(sale).get(0)));

		// the confirmation opens the draft with its texts, its delivery and its invoice
		SaleConfirmationCreator confirmation = new SaleConfirmationCreator();
		confirmation.selectionChanged(sale);
		assertTrue(confirmation.isEnabled());
		// The confirmation creates the object from the selected draft; the header set on it is
		// stored on the sale itself.
		Sale confirmed = confirmation.createObject();
		confirmed.orderTexts.header = "Vielen Dank für Ihre Bestellung";
		confirmed = confirmation.save(confirmed);
		assertEquals(Sale.SaleStatus.open, confirmed.status);
		assertEquals("Vielen Dank für Ihre Bestellung", Backend.read(Sale.class, sale.id).orderTexts.header);
		assertEquals(Delivery.DeliveryStatus.open, deliveries(sale).get(0).status);
		assertEquals(0, new BigDecimal("110.00").compareTo(invoices(sale).get(0).value));

		// cancelling cancels the open delivery
		Sale.SaleCancelAction cancel = new Sale.SaleCancelAction();
		cancel.selectionChanged(confirmed);
		assertTrue(cancel.isEnabled());
		// A no-op finished listener is set before running the action.
		cancel.setFinishedListener(s -> {});
		cancel.run();
		assertEquals(Sale.SaleStatus.cancelled, Backend.read(Sale.class, sale.id).status);
		assertEquals(Delivery.DeliveryStatus.cancelled, deliveries(sale).get(0).status);

		// a draft is deleted with its delivery
		Sale draft = newSale(Sale.SaleType.delivery, beat, plate, 1);
		draft.status = Sale.SaleStatus.draft;
		draft = save(draft);
		OrderBase.OrderDeleteAction delete = new OrderBase.OrderDeleteAction();
		delete.selectionChanged(draft);
		assertTrue(delete.isEnabled());
		delete.setFinishedListener(s -> {});
		delete.run();
		// Deleting the draft removes the sale and leaves no delivery for it.
		assertNull(Backend.read(Sale.class, draft.id));
		assertTrue(deliveries(draft).isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void deletedDraftStaysShownWithItsActionsDisabled() {
		Sale draft = newSale(Sale.SaleType.delivery, beat, plate, 1);
		draft.status = Sale.SaleStatus.draft;
		draft = save(draft);
		List<String> logged = new ArrayList<>();
		// Collects every message the routing logger publishes, so the test can show that none was
		// logged while the deleted order stays shown.
		Logger routing = Logger.getLogger(Routing.class.getName());
		routing.addHandler(new StreamHandler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}
		});
		String delivery = deliveries(draft).get(0).number;
		JsonSession session = new JsonSession().login("Dev", "1234").click(Resources.getString(SaleTablePage.class)).open(draft.number);
		// Before deleting, the draft's page shows its delivery by number.
		assertTrue(session.has(delivery));
		session.click(Resources.getString("OrderDeleteAction"));
		assertNull(Backend.read(Sale.class, draft.id));
		// After the delete click the session receives an update of the open page instead of
		// leaving it.
		Map<String, Object> page = (Map<String, Object>) session.output.get("updatePage");
		assertEquals(Rendering.toString(Sale.SaleType.delivery) + " " + draft.number, page.get("title"));
		// The delivery was deleted with the draft, so its number must be gone from the updated
		// page.
		assertFalse(page.toString().contains(delivery), "no link to the delivery deleted with it");
		// Every entry of the action menu is disabled once the order is gone.
		assertTrue(((List<Map<String, Object>>) page.get("actionMenu")).stream().allMatch(a -> Boolean.FALSE.equals(a.get("enabled"))), page.get("actionMenu").toString());
		assertEquals(List.of(), logged, "no exception for the route of the deleted order");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void receiptWithEmptyRowIsRefusedUntilQuantityAndPriceAreEntered() {
		// Saving the receipt dialog untouched must not fail with an error but mark the empty row.
		JsonSession session = new JsonSession().login("Dev", "1234").click(Resources.getString(InvoiceTablePage.class)).click(Resources.getString("ReceiptCreator")).save();
		assertNull(session.output.get("error"));
		// The messages of the quantity and price columns, in that order, as the German texts the
		// page shows.
		assertEquals(List.of("Menge erforderlich", "Preis erforderlich"), Stream.of("Menge", "Preis").map(c -> session.component(c).get("validationMessage")).toList());

		// The price input lies nested inside the price component; its id is needed to send the
		// changed value.
		Map<String, Object> price = (Map<String, Object>) ((Map<String, Object>) session.component("Preis").get("component")).get("input");
		session.set("Menge", "2").send(Map.of("changedValue", Map.of(price.get("id"), "10.00")));
		assertTrue(session.save().output.containsKey("closeDialog"));
		// 2 × 10.00 gives a receipt invoice of 20.00, stored as paid.
		assertTrue(Backend.find(Invoice.class, By.ALL).stream().anyMatch(i -> i.status == Invoice.InvoiceStatus.paid && new BigDecimal("20.00").compareTo(i.value) == 0));
	}

	@Test
	public void saleWithEmptyRowIsRefusedAndNotStored() {
		long sales = Backend.count(Sale.class, By.ALL);
		// The first save confirms the chosen type, the second tries to store the direct sale with
		// its empty row.
		JsonSession session = new JsonSession().login("Dev", "1234").click(Resources.getString("NewSaleMenu")).choose("Art", EnumUtils.getText(Sale.SaleType.direct)).save().save();
		assertNull(session.output.get("error"));
		assertEquals(List.of("Menge erforderlich", "Preis erforderlich"), Stream.of("Menge", "Preis").map(c -> session.component(c).get("validationMessage")).toList());
		// The refused sale is not stored, so the count of sales is unchanged.
		assertEquals(sales, Backend.count(Sale.class, By.ALL));
	}

	@Test
	public void newPositionOfPartlyDeliveredSaleGoesIntoChosenOpenDelivery() {
		Sale sale = save(newSale(Sale.SaleType.delivery, anna, cup, 4));
		// Delivering 1 of the 4 cups closes that delivery and leaves the other 3 cups in another,
		// open delivery.
		deliver(sale, 1);

		SaleEditor editor = new SaleEditor();
		Sale edited = CloneHelper.clone(Backend.read(Sale.class, sale.id));
		editor.initializeObject(edited, false);
		// With more than one delivery the editor offers a choice, preselecting the closed one.
		assertTrue(edited.hasManyDeliveries());
		Selection<Delivery> deliveries = edited.getDeliverySelection();
		assertEquals(Delivery.DeliveryStatus.closed, deliveries.selectedValue.status);
		// Each delivery is rendered as its number.
		assertEquals(deliveries.values.stream().map(d -> d.number).toList(), deliveries.values.stream().map(d -> Rendering.toString(d)).toList());

		SalePosition jugPosition = new SalePosition();
		jugPosition.setOrder(edited);
		jugPosition.setArticle(jug, BigDecimal.ONE);
		Position.addPosition(edited.positions, jugPosition);
		List<ValidationMessage> messages = new ArrayList<>();
		editor.validateOrder(edited, messages);
		// A new position may not go into the closed delivery, so validation reports one message.
		assertEquals(1, messages.size(), "not into the closed delivery");

		Delivery open = deliveries.values.stream().filter(d -> d.status == Delivery.DeliveryStatus.open).findFirst().get();
		// Choosing the open delivery clears the validation message.
		edited.setDeliverySelection(new Selection<>(open, deliveries.values));
		messages.clear();
		editor.validateOrder(edited, messages);
		assertTrue(messages.isEmpty());
		editor.save(edited);
		// The open delivery now holds the 3 undelivered cups and the new jug.
		assertEquals(List.of(cup.number + " 3", jug.number + " 1"), deliveryQtys(Backend.read(Delivery.class, open.id)));
	}

	@Test
	public void saleDeliveredInTwoPartsIsInvoicedPerPart() {
		Sale sale = newSale(Sale.SaleType.delivery, beat, cup, 5, plate, 3, jug, 2);
		// Without a payment type the saved sale gets no invoice up front, so invoices come only
		// from deliveries.
		sale.paymentType = null;
		sale = save(sale);
		assertTrue(invoices(sale).isEmpty());

		// First part: 3 cups and all 3 plates, no jug.
		deliver(sale, 3, 3, 0);
		Invoice first = createInvoice(sale);
		assertEquals(List.of(cup.number + " 3", plate.number + " 3"), numbersAndQtys(first.positions));
		assertTrue(first.number.startsWith("RG-"), first.number);
		// 3 × 12.50 = 37.50 plus 3 × 19.90 = 59.70 gives 97.20.
		assertEquals(0, new BigDecimal("97.20").compareTo(first.value));
		// The sale's invoice field stays empty until the last part is invoiced.
		assertNull(Backend.read(Sale.class, sale.id).invoice, "not the final invoice yet");

		// Second part, by position of the remaining delivery: 2 cups and 2 jugs; after it the sale
		// is closed.
		deliver(sale, 2, 2);
		assertEquals(Sale.SaleStatus.closed, Backend.read(Sale.class, sale.id).status);
		Invoice second = createInvoice(sale);
		assertEquals(List.of(cup.number + " 2", jug.number + " 2"), numbersAndQtys(second.positions));
		// 2 × 12.50 = 25 plus 2 × 35.00 = 70 gives 95.00.
		assertEquals(0, new BigDecimal("95.00").compareTo(second.value));

		Sale invoiced = Backend.read(Sale.class, sale.id);
		assertEquals(second.id, invoiced.invoice.id);
		// The second invoice is the sale's invoice, and the invoiced value adds both parts: 97.20
		// + 95.00 = 192.20.
		assertEquals(0, new BigDecimal("192.20").compareTo(invoiced.valueInvoiced));
		List<OrderView> listed = listed(Invoice.class).stream().filter(i -> i.number.equals(first.number) || i.number.equals(second.number)).toList();
		assertEquals(2, listed.size());
		// Both invoices are listed with nothing paid yet, so the open value equals the value.
		listed.forEach(i -> assertEquals(0, i.value.compareTo(i.getValueOpen())));

		// nothing left to invoice
		Invoice none = new Invoice();
		none.init();
		InvoiceCreator creator = new InvoiceCreator();
		creator.selectionChanged(invoiced);
		creator.initializeObject(none, true);
		// Everything delivered is invoiced, so saving one more invoice throws.
		assertThrows(IllegalStateException.class, () -> creator.save(none));
	}

	@Test
	public void theChosenVariantIsTakenOutOfStockByADirectSaleAndByAConsumption() {
		// the first variant has no stock left, the chosen one has
		Article shoe = article("Ballerina", "89.00", 0), size41 = variant(shoe, "41", "89.00", 8);

		// A direct sale of the chosen variant takes 1 of its 8 from stock, leaving 7.
		chooseVariant(Sale.SaleType.direct, shoe, size41).set("Menge", "1").save();
		assertEquals(0, new BigDecimal(7).compareTo(stockQty(size41)));

		// A service sale offers recording a consumption of the chosen variant.
		JsonSession session = chooseVariant(Sale.SaleType.service, shoe, size41).click("Verbrauch erfassen");
		assertEquals(size41.number + " - Ballerina, 41", session.component("Artikel").get("value"));
		session.set("Menge", "2").save();
		// The consumption takes 2 more, leaving 5.
		assertEquals(0, new BigDecimal(5).compareTo(stockQty(size41)));
		// The amount is the booked quantity at the row's price: 2 × 89.00 = 178.00.
		assertEquals("178.00", session.input("Betrag").get("value"), "the booked quantity at the row's price");
		// The customer is entered by number before the sale is saved.
		session.send(Map.of("changedValue", Map.of(session.input("Kunde").get("id"), anna.number)));
		session.save();
		Sale sale = Backend.find(Sale.class, By.ALL).stream().filter(s -> s.saleType == Sale.SaleType.service && size41.id.equals(s.positions.get(0).article.id)).findFirst().orElseThrow();
		assertEquals(0, new BigDecimal(2).compareTo(sale.positions.get(0).qty));
		assertEquals(0, new BigDecimal("178.00").compareTo(sale.value));
	}

	/**
	 * Opens the new sale dialog of the given type, confirms it, enters the article number and
	 * picks the variant by its displayed text: number, name and variant.
	 */
	private static JsonSession chooseVariant(Sale.SaleType type, Article article, Article variant) {
		JsonSession session = new JsonSession().login("Dev", "1234").click(Resources.getString("NewSaleMenu")).choose("Art", EnumUtils.getText(type)).save();
		return session.set("Artikelnummer oder Name", article.number).choose(session.input("Variante"), variant.number + " - " + variant.name + ", " + variant.variant);
	}

	@Test
	public void directSaleIsPaidAndTakenOutOfStock() {
		Article shoe = article("Tanzschuh", "89.00", 6);
		Sale sale = newSale(Sale.SaleType.direct, beat, shoe, 2);
		// A direct sale starts closed, with checkout as payment type and a preselected account.
		assertEquals(Sale.SaleStatus.closed, sale.status);
		assertEquals(Person.PaymentType.checkout, sale.paymentType);
		Account cash = sale.account.selectedValue;
		assertNotNull(sale.positions.get(0).stockQtySelection.selectedValue, "the only stock is preselected");
		sale = save(sale);

		assertEquals(Sale.SaleStatus.closed, sale.status);
		// 2 of the 6 shoes are taken out of stock, leaving 4.
		assertEquals(0, new BigDecimal(4).compareTo(stockQty(shoe)));
		Invoice invoice = invoices(sale).get(0);
		assertEquals(Invoice.InvoiceStatus.paid, invoice.status);
		assertEquals(0, invoice.value.compareTo(invoice.valuePaid));
		// The payment is booked with the preselected cash account as debit account for the full
		// invoice value.
		assertTrue(Backend.find(AccountTrx.class, By.field(AccountTrx.$.order, invoice.id)).stream().anyMatch(t -> t.sollAccount.id.equals(cash.id) && t.amount.compareTo(invoice.value) == 0),
				"paid into the cash account");
		// 2 × 89.00 = 178.00 paid.
		assertEquals(0, new BigDecimal("178.00").compareTo(sale.valuePaid));
	}

	/**
	 * Links the position to the offer before setting article and quantity, then appends it to the
	 * offer's positions.
	 */
	private static void addPosition(Offer offer, Article article, String qty) {
		OfferPosition position = new OfferPosition();
		position.setOrder(offer);
		position.setArticle(article, new BigDecimal(qty));
		Position.addPosition(offer.positions, position);
	}

	private static List<Delivery> deliveries(Sale sale) {
		// All deliveries that refer to the sale, whatever their status.
		return Backend.find(Delivery.class, By.field(Delivery.$.sale, sale));
	}

	private static List<Invoice> invoices(Sale sale) {
		// The order loader yields views of the sale's invoices; each is read in full.
		return Backend.execute(new OrderLoader<Invoice>(Invoice.class, sale)).stream().map(v -> Backend.read(Invoice.class, v.id)).toList();
	}

	private static List<String> deliveryQtys(Delivery delivery) {
		// Pairs the sale position's number with the quantity without trailing zeros, for example
		// 5.000 becomes 5 and 10 stays 10.
		return delivery.positions.stream().map(p -> p.salePosition.number + " " + p.qty.stripTrailingZeros().toPlainString()).toList();
	}

	/**
	 * All orders of one type, as the order table pages list them.
	 */
	private static List<OrderView> listed(Class<? extends OrderBase<?, ?>> clazz) {
		OrderLoader.OrderFilter filter = new OrderLoader.OrderFilter();
		filter.orderType = OrderView.OrderType.valueOf(clazz);
		return Backend.execute(new OrderLoader<>(filter));
	}

	/**
	 * Numbers of the offers in the given status.
	 */
	private static List<String> offers(OrderStatus status) {
		OrderLoader.OrderFilter filter = new OrderLoader.OrderFilter();
		filter.orderType = OrderView.OrderType.Offer;
		filter.status = status;
		return Backend.execute(new OrderLoader<>(filter)).stream().map(o -> o.number).toList();
	}

	/**
	 * Delivers the first open delivery of the sale with the given quantities per position.
	 */
	private static void deliver(Sale sale, int... qtys) {
		// Fails if the sale has no open delivery.
		Delivery delivery = deliveries(sale).stream().filter(d -> d.status == Delivery.DeliveryStatus.open).findFirst().get();
		// Updated before the quantities are set; the quantities are then matched to positions by
		// index, and positions beyond the given quantities are left unchanged.
		delivery.updateBundleAndParts();
		for (int i = 0; i < qtys.length; i++) {
			delivery.positions.get(i).selectedQty = new BigDecimal(qtys[i]);
		}
		// Always delivers from the first active stock.
		delivery.fromStock = lish.model.stock.Stock.StockRef.getActives(lish.model.stock.Stock.StockType.stock).get(0);
		Backend.execute(new ProcessDeliveryEditor.ProcessDeliveryTransaction(delivery));
	}

	private static Invoice createInvoice(Sale sale) {
		InvoiceCreator creator = new InvoiceCreator();
		// The sale is read afresh so the creator sees its state after the latest delivery.
		creator.selectionChanged(Backend.read(Sale.class, sale.id));
		assertTrue(creator.isEnabled());
		Invoice invoice = new Invoice();
		invoice.init();
		creator.initializeObject(invoice, true);
		// The saved invoice is read back from the backend in full.
		return Backend.read(Invoice.class, creator.save(invoice).id);
	}
}
