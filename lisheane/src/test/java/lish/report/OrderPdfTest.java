/*
 * Prints offers, sales, deliveries, invoices and supplier bills through the application's print
 * method and reads their text back out of the PDF. It also calls the document HTTP handler
 * directly to check the signed links that deliver these PDFs and exported files. The setup saves
 * shop settings with 5 cent rounding, a customer, two articles and a delivery sale that several
 * tests share. Printed text is compared without whitespace. get() replays a browser request into a
 * captured Exchange so its status, content type and body can be checked.
 */
package lish.report;

import static lish.frontend.sale.SaleFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import lish.Lisheane;
import lish.LisheaneTestSupport;
import lish.backend.order.SaveOrderTransaction;
import lish.backend.sync.FileUtil.FileCategory;
import lish.frontend.finance.AccountCreator;
import lish.frontend.finance.BillCreator;
import lish.frontend.purchase.PurchaseFixture;
import lish.frontend.stock.ProcessDeliveryEditor.ProcessDeliveryTransaction;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.article.Article;
import lish.model.order.OrderBase;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.OfferPosition;
import lish.model.sale.Sale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.application.Application;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.web.MjHttpExchange;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;

public class OrderPdfTest {

	private static User admin;
	private static Person anna;
	private static Article cup, jug;
	private static Sale sale;

	@BeforeAll
	public static void createSale() {
		// The admin user is kept to sign document and file links.
		admin = LisheaneTestSupport.login("Admin");
		Settings settings = Settings.get();
		// The shop name and postal address appear on the prints and as creditor on the QR bill.
		// The 5 cent rounding produces the offer's rounding line.
		settings.name = settings.postal.names = "Keramik Beispiel AG";
		settings.postal.street = "Töpfergasse 7";
		settings.postal.zip = "3000";
		settings.postal.city = "Bern";
		settings.centRounding = Settings.CentRounding.to5Cent;
		Backend.save(settings);
		anna = customer("Anna", "Muster", "8001", "Zürich");
		cup = article("Tasse", "12.50", 20);
		jug = article("Krug", "35.00", 10);
		// Four cups and two jugs: 4 × 12.50 + 2 × 35.00 = 120.00. The saved sale already has a
		// delivery and an invoice, which later tests read.
		sale = newSale(Sale.SaleType.delivery, anna, cup, 4, jug, 2);
		sale.orderTexts.header = "Vielen Dank für Ihre Bestellung";
		sale = save(sale);
	}

	@Test
	public void offerSaleDeliveryAndInvoicePrintTheirNumberPositionsAndTotal() throws Exception {
		// Three cups and one jug at 8.1 % VAT, with 10 % off the cup line. 37.50 - 3.75 = 33.75,
		// plus 35.00 gives 68.75. VAT of 5.57 makes 74.32, which rounds to 5 cents as 74.30, a
		// rounding of -0.02.
		Offer offer = offer(false, new BigDecimal("8.1"));
		offer.positions.get(0).reductionType = Position.ReductionType.reductionPercent;
		offer.positions.get(0).reduction = BigDecimal.TEN;
		offer.positions.get(0).reductionText = "Mengenrabatt";
		// The offer returned by the transaction carries the number printed in its title.
		offer = Backend.execute(new SaveOrderTransaction<Offer, OfferPosition>(offer));
		assertText(offer, "Offerte " + offer.number, "Anna Muster", "8001 Zürich", "Keramik Beispiel AG", "Tasse 3 12.50 33.75", "Mengenrabatt 10.00 -3.75",
				"Krug 1 35.00 35.00", "MwSt 8.1% 5.57", "Rundungsbetrag -0.02", "Total CHF 74.30");

		assertText(sale, "Verkauf " + sale.number, "Vielen Dank für Ihre Bestellung", "Tasse 4 12.50 50.00", "Krug 2 35.00 70.00", "Total CHF 120.00");

		Delivery delivery = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0);
		// The delivery note lists ordered, open and delivered quantity per article, here 4, 0 and
		// 4 cups, and prints no total.
		String text = assertText(delivery, "Lieferung " + delivery.number, "Auftrag: " + sale.number, "Bestellt Offen Lieferung", "Tasse 4 Stk. 0 Stk. 4 Stk.");
		assertFalse(text.contains("Total"), text);
		// The delivery's page must offer the PDF action.
		assertTrue(delivery.createPage(List.of()).getActions().stream().anyMatch(a -> a instanceof OrderBase.OrderPdfAction), "PDF action of the delivery page");

		assertText(invoice(), "Rechnung " + sale.invoice.number, "Zahlbar bis", "Tasse 4 12.50 50.00", "Total CHF 120.00");
	}

	@Test
	public void onlyAnOpenInvoiceGetsTheQrBillPage() throws Exception {
		Invoice invoice = invoice();
		assertEquals(Invoice.InvoiceStatus.open, invoice.status);
		// Without a bank account there is no QR bill, so the invoice is a single page.
		assertEquals(1, pages(print(invoice)).size(), "no bank account, no QR bill");
		// The instance initializer runs createObject and save as the new account dialog would,
		// storing a bank account with an IBAN.
		new AccountCreator(null, true) { // the bank account as the new account dialog saves it
			{
				AccountEditModel bank = createObject();
				bank.account.name = "Bank";
				bank.bankAccount.iban = "CH08 0483 5012 3456 7800 0";
				save(bank);
			}
		};
		List<String> pages = pages(print(invoice));
		assertEquals(2, pages.size());
		// The second page is the payment part: amount 120.00, the account with the shop as
		// creditor, the invoice number and the customer as payer.
		assertContains(pages.get(1), "Zahlteil", "Währung CHF Betrag 120.00", "CH08 0483 5012 3456 7800 0 Keramik Beispiel AG Töpfergasse 7 3000 Bern",
				"Rechnung " + invoice.number, "Zahlbar durch Anna Muster Hauptstrasse 1 8001 Zürich");

		// The status is only changed on the loaded object, and print follows it. A paid invoice
		// prints exactly one page, which carries the receipt instead of a payment part.
		invoice.status = Invoice.InvoiceStatus.paid;
		assertEquals(List.of(true), pages(print(invoice)).stream().map(p -> p.contains("Quittung " + invoice.number)).toList());
		// The sale itself prints on one page.
		assertEquals(1, pages(print(sale)).size());
	}

	@Test
	public void aDocumentLinkReturnsThePdfOfItsOrderAndAnAlteredTokenIsRefused() throws Exception {
		String html = new OrderPdfPage(sale).getHtml();
		// The page embeds the PDF by a /document/ path. The regex keeps that path up to a # or a
		// quote.
		String path = html.replaceAll("(?s).*src=\"(/document/[^#\"]+).*", "$1");
		Exchange exchange = get(path);
		assertEquals(List.of(200, "application/pdf"), List.of(exchange.status, exchange.contentType));
		assertTrue(text(exchange.body).contains("Verkauf " + sale.number));

		// One index lies inside the part after the last dot, the other inside the part after the
		// first dot. The character there is swapped for a different one (A becomes B, anything
		// else A), and each altered path must be refused with 403.
		int signature = path.lastIndexOf('.') + 10, payload = path.indexOf('.') + 3;
		for (int i : new int[] { signature, payload }) {
			String altered = path.substring(0, i) + (path.charAt(i) == 'A' ? 'B' : 'A') + path.substring(i + 1);
			assertEquals(403, get(altered).status, altered);
		}
		// A path whose token cannot be read gives 404, not 403. A correctly signed link to an
		// order id that does not exist gives 404 too.
		assertEquals(404, get("/document/no.token.here").status);
		assertEquals(404, get(LisheaneDocumentHttpHandler.documentPath(admin, Sale.class, 999_999)).status, "an unknown order is not found");
	}

	@Test
	public void theDocumentLinkOfASupplierBillReturnsItsPdf() throws Exception {
		// The anonymous creator's save builds a bill as its dialog would: init, initializeObject,
		// a supplier and one position of 2 jugs at 30.00, so 60.00 in total.
		Bill bill = new BillCreator(BillCreator.BillCreatorType.unpaid) {
			Bill save() {
				Bill bill = new Bill();
				bill.init();
				initializeObject(bill, true);
				PurchaseFixture.supplier(bill, PurchaseFixture.supplier("Holzwaren Meier AG"));
				PurchaseFixture.position(bill.positions.get(0), jug, "2", "30.00");
				return save(bill);
			}
		}.save();
		Exchange exchange = get(new OrderPdfPage(bill).getHtml().replaceAll("(?s).*src=\"(/document/[^#\"]+).*", "$1"));
		// On failure the body shows the handler's answer.
		assertEquals(200, exchange.status, new String(exchange.body));
		assertContains(text(exchange.body), "Lieferantenrechnung " + bill.number, "Holzwaren Meier AG", "Krug 2 30.00 60.00", "Total CHF 60.00");
	}

	@Test
	public void aFileLinkReturnsTheFileOfItsCategory() throws Exception {
		Configuration.set("files", Files.createTempDirectory("lish-files").toString());
		File file = new File(FileCategory.EXPORTED.getDirectory(), "export.csv");
		Files.writeString(file.toPath(), "a;b");
		// The link is signed for the admin and the category. The same name under IN gives 404
		// because the file exists only in EXPORTED's directory.
		String path = LisheaneDocumentHttpHandler.filePath(admin, FileCategory.EXPORTED, "export.csv");
		assertTrue(path.startsWith("/file/export.csv?jwt="), path);
		Exchange exchange = get(path);
		assertEquals(List.of(200, "a;b"), List.of(exchange.status, new String(exchange.body)));
		assertEquals(404, get(LisheaneDocumentHttpHandler.filePath(admin, FileCategory.IN, "export.csv")).status);
	}

	@Test
	public void anOfferWithoutVatPrintsItsTotalWithPricesInclAndExclVat() throws Exception {
		// Without a VAT percent no VAT is shown, whether prices include VAT or not. The total
		// stays 37.50 + 35.00 = 72.50, already a multiple of 5 cents.
		for (boolean pricesInclVat : new boolean[] { false, true }) {
			Offer offer = Backend.execute(new SaveOrderTransaction<Offer, OfferPosition>(offer(pricesInclVat, null)));
			assertFalse(offer.showVat());
			assertText(offer, "Tasse 3 12.50 37.50", "Krug 1 35.00 35.00", "Total CHF 72.50");
		}
	}

	@Test
	public void theNoteOfTheLastDeliveryLeavesNothingOpen() throws Exception {
		// A separate sale of 4 cups and 3 jugs, so the shared sale's delivery is left alone.
		Sale sale = save(newSale(Sale.SaleType.delivery, anna, cup, 4, jug, 3));
		Delivery first = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0);
		// The first delivery takes 1 cup and 2 jugs. Processing it leaves an open delivery of 3
		// cups and 1 jug.
		first.positions.get(0).selectedQty = BigDecimal.ONE;
		first.positions.get(1).selectedQty = new BigDecimal(2);
		Backend.execute(new ProcessDeliveryTransaction(first));
		Delivery rest = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale).and(By.field(Delivery.$.status, Delivery.DeliveryStatus.open))).get(0);
		rest.positions.forEach(p -> p.selectedQty = p.qty);
		// The last note shows nothing open: 4 cups ordered with 3 in this delivery, and 3 jugs
		// ordered with 1 in this delivery.
		assertText(Backend.execute(new ProcessDeliveryTransaction(rest)), "Tasse 4 Stk. 0 Stk. 3 Stk.", "Krug 3 Stk. 0 Stk. 1 Stk.");
	}

	private static Offer offer(boolean pricesInclVat, BigDecimal vatPercent) {
		Offer offer = new Offer();
		offer.init(anna);
		// Built without the editor: the customer's address as one line, VAT settings from the
		// arguments, then 3 cups and 1 jug.
		offer.address = anna.address.toLine();
		offer.pricesInclVat = pricesInclVat;
		offer.vatPercent = vatPercent;
		for (Article article : List.of(cup, jug)) {
			OfferPosition position = new OfferPosition();
			position.setOrder(offer);
			position.setArticle(article, new BigDecimal(article == cup ? 3 : 1));
			Position.addPosition(offer.positions, position);
		}
		return offer;
	}

	private static Invoice invoice() {
		return Backend.read(Invoice.class, sale.invoice.id);
	}

	private static byte[] print(OrderBase<?, ?> order) {
		// The running application is the Lisheane application, whose print returns the PDF bytes.
		return ((Lisheane) Application.getInstance()).print(order);
	}

	private static String text(byte[] pdf) throws Exception {
		return String.join("\n", pages(pdf));
	}

	private static List<String> pages(byte[] pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		List<String> pages = new ArrayList<>();
		// PdfReader numbers pages from 1 to getNumberOfPages, and each page gives one entry in the
		// list.
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			pages.add(new PdfTextExtractor(reader).getTextFromPage(i));
		}
		return pages;
	}

	private static String assertText(OrderBase<?, ?> order, String... expected) throws Exception {
		return assertContains(text(print(order)), expected);
	}

	/** The text extractor sets spaces between cells unevenly: whitespace is not compared. */
	private static String assertContains(String text, String... expected) {
		for (String line : expected) {
			assertTrue(text.replaceAll("\\s", "").contains(line.replaceAll("\\s", "")), line + " in\n" + text);
		}
		return text;
	}

	/** A GET request of the browser to the document handler (the query holds the jwt of a file link). */
	private static Exchange get(String pathAndQuery) {
		Exchange exchange = new Exchange(pathAndQuery);
		// The current subject is restored in finally, whether handle returns or throws, so the
		// test thread keeps the login it had before.
		Subject subject = Subject.getCurrent();
		try {
			// No server is involved: the handler writes its response straight into the Exchange.
			new LisheaneDocumentHttpHandler(null).handle(exchange);
		} finally {
			Subject.setCurrent(subject);
		}
		return exchange;
	}

	private static class Exchange extends MjHttpExchange {
		private final String path, query;
		private Integer status;
		private String contentType;
		private byte[] body;

		private Exchange(String pathAndQuery) {
			// The string is split at the first ? only, and query stays null when there is none.
			String[] parts = pathAndQuery.split("\\?", 2);
			this.path = parts[0];
			this.query = parts.length > 1 ? parts[1] : null;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public InputStream getRequest() {
			return new ByteArrayInputStream(new byte[0]);
		}

		@Override
		public Map<String, Collection<String>> getParameters() {
			return decodeParameters(query);
		}

		@Override
		public void sendResponse(int statusCode, byte[] bytes, String contentType) {
			// Status, body and content type are kept for the assertions instead of being sent.
			this.status = statusCode;
			this.body = bytes;
			this.contentType = contentType;
		}

		@Override
		public void sendResponse(int statusCode, String body, String contentType) {
			// Text bodies are stored as bytes, the same way as the byte variant.
			sendResponse(statusCode, body.getBytes(), contentType);
		}

		@Override
		public boolean isResponseSent() {
			// A response counts as sent once a status has been stored.
			return status != null;
		}
	}
}
