/*
 * Checks VAT codes, VAT methods, invoice bookings and the VAT declaration wizard. start creates
 * one business year, two VAT codes with percents for 2018 and 2024, an effective-reporting method
 * from the year start, two articles priced with VAT, and a customer. All of these are shared, so
 * each test sees the invoices, bills and methods stored by the others. Documents are dated by day
 * offsets from the year start, and their bookings are read back as AccountTrx rows turned into
 * "type amount percent" strings. Code pages are driven as Admin through a JsonSession, while the
 * wizard and the creators are called directly.
 */
package lish.frontend.finance;

import static lish.JsonSession.caption;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lish.JsonSession;
import lish.LisheaneTestSupport;
import lish.backend.finance.PaymentTransaction;
import lish.frontend.common.CodesTablePage;
import lish.frontend.purchase.PurchaseFixture;
import lish.frontend.sale.SaleFixture;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrx.AccountTrxType;
import lish.model.finance.BusinessYear;
import lish.model.finance.Vat;
import lish.model.finance.VatMethod;
import lish.model.finance.VatMethod.VatMethodType;
import lish.model.finance.VatValue;
import lish.model.finance.vatdeclaration.GrossOrNet;
import lish.model.finance.vatdeclaration.VatDeclaration;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.frontend.editor.WizardStep;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonPageManager;
import org.minimalj.model.EnumUtils;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

/**
 * The VAT jobs: VAT codes and methods on their pages, the declaration wizard on
 * invoices at 8.1 % and 2.6 % and a bill of one period, under the effective method.
 */
public class VatJobsTest {

	/**
	 * Set once in start and shared; because invoices from every test stay in the store, their day
	 * offsets decide whether they fall inside the declaration period and the method changes.
	 */
	private static BusinessYear year;
	private static Vat normal, reduced;
	private static Article shoe, book;
	private static Person customer;
	private static List<String> vatActions, methodActions;

	/**
	 * The table action names are read before the JSON frontend is set up and are used by position:
	 * 0 creates, 1 edits, 2 activates and 3 deactivates.
	 */
	@BeforeAll
	public static void start() {
		LisheaneTestSupport.login("Admin");
		vatActions = new VatTablePage().getTableActions().stream().map(Action::getName).toList();
		methodActions = new VatMethodTablePage().getTableActions().stream().map(Action::getName).toList();
		Frontend.setInstance(new JsonFrontend());
		JsonFrontend.setSession(new JsonPageManager());
		JsonFrontend.setUseInputTypes(false);
		BusinessYearCreator creator = new BusinessYearCreator();
		// The year is saved from the creator's default object; its start is the base for every
		// date below.
		year = creator.save(creator.createObject());

		normal = vat("Normalsatz", "7.7", "8.1");
		reduced = vat("Reduzierter Satz", "2.5", "2.6");
		VatMethod method = new VatMethod();
		method.from = year.start;
		method.vatMethodType = VatMethodType.effectiveReporting;
		Backend.insert(method);
		// Prices include VAT: 108.10 / 1.081 = 100 and 102.60 / 1.026 = 100 net.
		shoe = article("Tanzschuh", normal, "108.10");
		book = article("Tanzbuch", reduced, "102.60");
		customer = SaleFixture.customer("Anna", "Muster", "8000", "Zürich");
	}

	@Test
	public void vatCodeIsCreatedEditedDeactivatedAndGivesItsPercentByYear() {
		JsonSession session = page(Vat.class);
		// Action 0 creates a code with country and description; action 1 then edits the selected
		// code.
		session.click(vatActions.get(0)).set(caption(Vat.$.country), "CH").set(caption(Vat.$.description), "Sondersatz").save();
		session.select("Sondersatz").click(vatActions.get(1)).set(caption(Vat.$.description), "Beherbergung").save();
		Vat vat = Backend.find(Vat.class, By.field(Vat.$.description, "Beherbergung")).get(0);
		assertEquals("CH", vat.country);
		// Action 3 deactivates the selected code and action 2 activates it again.
		session.select("Beherbergung").click(vatActions.get(3));
		assertFalse(Backend.read(Vat.class, vat.id).active);
		session.select("Beherbergung").click(vatActions.get(2));
		assertTrue(Backend.read(Vat.class, vat.id).active);

		// 2017 lies before the first VatValue and gives 0; 2018 to 2023 take the 2018 value 7.7,
		// and 2030 takes the 2024 value 8.1.
		assertEquals(List.of("0", "7.7", "7.7", "8.1"), List.of(2017, 2018, 2023, 2030).stream().map(y -> normal.getVatPercent(y).stripTrailingZeros().toPlainString()).toList());
		// the year of the order if its percents are valid then, else the nearest earlier, else the nearest later one
		assertEquals(List.of(2026, 2023, 2024, 2021), List.of(vatYear(2026, "8.1", "2.6"), vatYear(2026, "7.7", "2.5"), vatYear(2020, "8.1"), vatYear(2021)));
	}

	@Test
	public void newAndEditedVatMethodRebookTheInvoicesFromItsStartButNoCancelledOne() {
		// Day 70 falls after the new method's start at day 60; the cancelled invoice is dated day
		// 75.
		Invoice invoice = invoice(70, shoe, "2");
		Invoice cancelled = invoice(75, book, "1");
		Backend.execute(new Invoice.InvoiceCancelTransaction(cancelled));
		// All bookings of the cancelled invoice, storno ones included, are kept to show that they
		// stay untouched.
		List<String> cancelledBookings = bookings(cancelled, false);
		// 2 × 100 net, and 8.1 % of that is 16.2.
		assertEquals(List.of("invoice 200 8.1", "invoiceVat 16.2 8.1"), bookings(invoice, true));

		JsonSession session = page(VatMethod.class);
		session.click(methodActions.get(0)).set(caption(VatMethod.$.from), year.start.plusDays(60).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
				.choose(caption(VatMethod.$.vatMethodType), EnumUtils.getText(VatMethodType.netTaxRate)).set(caption(VatMethod.$.rate), "6.2").save();
		// Under the net tax rate the gross 216.20 is split into 216.20 × 6.2 / 106.2 = 12.62 tax
		// and 203.58 rest.
		assertEquals(List.of("invoice 203.58 6.2", "invoiceVat 12.62 6.2"), bookings(invoice, true));

		session.select("6.2").click(methodActions.get(1)).set(caption(VatMethod.$.rate), "5.9").save();
		// Editing the rate rebooks again: 216.20 × 5.9 / 105.9 = 12.05 tax and 204.15 rest.
		assertEquals(List.of("invoice 204.15 5.9", "invoiceVat 12.05 5.9"), bookings(invoice, true));
		assertEquals(cancelledBookings, bookings(cancelled, false));

		// without a start it holds from the beginning: all documents are rebooked, under the later methods unchanged
		session.click(methodActions.get(0)).choose(caption(VatMethod.$.vatMethodType), EnumUtils.getText(VatMethodType.none)).save();
		// No error is shown, and the count of three methods shows the method was stored.
		assertNull(session.output.get("error"));
		assertEquals(3, Backend.count(VatMethod.class, By.ALL));
		// Still 5.9, because the later methods cover the invoice date.
		assertEquals(List.of("invoice 204.15 5.9", "invoiceVat 12.05 5.9"), bookings(invoice, true));
	}

	@Test
	public void invoiceBooksItsRoundedTotalWithServicesAndDiscount() {
		// article 32.70 and service 188.85 at 8.1 %, less 22.15: total 199.40, VAT 14.94
		Invoice invoice = newInvoice(50, article("Schuhbeutel", normal, "32.70"), "1");
		// A position without an article carries the service amount, so its VAT percent is set by
		// hand.
		position(invoice, Position.PositionType.article, "188.85").vatPercent = new BigDecimal("8.1");
		position(invoice, Position.PositionType.totalReductionAmount, "22.15");
		invoice = new InvoiceCreator().save(invoice);
		assertAmount("199.40", invoice.value);
		// The 22.15 reduction is spread over 221.55 by share: 32.70 becomes 29.43 and 188.85
		// becomes 169.97 gross, which net of 8.1 % give 27.23 and 157.23.
		assertEquals(List.of("invoice 27.23 8.1", "invoice 157.23 8.1", "invoiceVat 14.94 8.1"), bookings(invoice, true));
		// A payment of the full 199.40 from account 1020 on day 51 marks the invoice paid.
		Backend.execute(new PaymentTransaction(Backend.find(Account.class, By.field(Account.$.number, 1020)).get(0), year.start.plusDays(51), null, invoice, new BigDecimal("199.40")));
		assertEquals(Invoice.InvoiceStatus.paid, Backend.read(Invoice.class, invoice.id).status);

		// rounded to 5 Rappen: 9.52 with VAT books 9.50, without VAT 9.52 + 2.6 % = 9.77 books 9.75
		for (boolean pricesInclVat : List.of(true, false)) {
			invoice = newInvoice(52);
			invoice.centRounding = Settings.CentRounding.to5Cent;
			invoice.pricesInclVat = pricesInclVat;
			position(invoice, Position.PositionType.article, "9.52").vatPercent = new BigDecimal("2.6");
			invoice = new InvoiceCreator().save(invoice);
			// With VAT included, the rounded 9.50 splits into 9.26 and 0.24; without it, the net
			// 9.5 is kept and the tax 0.25 makes up the rounded 9.75.
			assertEquals(pricesInclVat ? List.of("invoice 9.26 2.6", "invoiceVat 0.24 2.6") : List.of("invoice 9.5 2.6", "invoiceVat 0.25 2.6"), bookings(invoice, true));
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void declarationSumsThePeriodPerRateNetOrGrossAndItsTotal() {
		// Day 10: 10 shoes net 1000 and 5 books net 500; day 20: 2 shoes net 200 and a 50 voucher
		// without VAT code; day 45 lies after the period end at day 40.
		invoice(10, shoe, "10", book, "5");
		invoice(20, shoe, "2", article("Gutschein", null, "50"), "1");
		invoice(45, shoe, "1");
		// 4 × 54.05 = 216.20 on day 15, whose input tax at 8.1 % is 216.20 × 8.1 / 108.1 = 16.20.
		bill(15, shoe, "4", "54.05");

		VatDeclarationExport wizard = new VatDeclarationExport();
		WizardStep<VatDeclaration> period = (WizardStep<VatDeclaration>) wizard.getFirstStep();
		// The first step's object takes the period; the values step then computes its rows from
		// that period.
		VatDeclaration declaration = period.createObject();
		declaration.generalInformation.reportingPeriodFrom = year.start;
		declaration.generalInformation.reportingPeriodTill = year.start.plusDays(40);
		WizardStep<VatDeclaration> values = (WizardStep<VatDeclaration>) period.getNextStep();
		assertNotNull(values.createForm());
		declaration = values.createObject();
		// 8.1 %: 1000 + 200 = 1200 with tax 97.20; 2.6 %: 500 with tax 13.00.
		assertEquals(List.of("2.60 % 500 13.00", "8.10 % 1200 97.20"), rows(declaration));
		// 1000 + 500 + 200 + 50 = 1750; the voucher counts in the total but in no rate row.
		assertAmount("1750", declaration.turnoverComputation.totalConsideration);
		assertTrue(Validator.validate(declaration).isEmpty());
		assertAmount("16.20", declaration.effectiveReportingMethod.inputTaxMaterialAndServices);
		// 13.00 + 97.20 − 16.20 = 94.
		assertAmount("94", declaration.getTotalVat());

		// corrected in step two: the tax follows the turnover, the total the tax and input tax
		declaration.effectiveReportingMethod.suppliesPerTaxRate.get(1).turnover = new BigDecimal("1300");
		// 1300 × 8.1 % = 105.30, so the total becomes 13.00 + 105.30 − 16.20 = 102.10.
		assertEquals("105.30", declaration.effectiveReportingMethod.suppliesPerTaxRate.get(1).getResult());
		assertAmount("102.10", declaration.getTotalVat());
		declaration.effectiveReportingMethod.inputTaxMaterialAndServices = new BigDecimal("200");
		declaration.effectiveReportingMethod.inputTaxCorrections = new BigDecimal("10");
		// 118.30 − 200 + 10 = −71.70: nothing is owed, and 71.70 is the credit.
		assertAmount("0", declaration.getTotalVat());
		assertAmount("71.70", declaration.getTotalGuthaben());

		// back, gross and forward again: the turnover includes the VAT, the tax stays
		period = (WizardStep<VatDeclaration>) values.getPreviousStep();
		// Brutto is set on the period step's object; going forward again recomputes the values
		// step, so the 1300 and 200 typed in before are replaced.
		period.createObject().effectiveReportingMethod.grossOrNet = GrossOrNet.Brutto;
		period.getNextStep();
		assertSame(declaration, wizard.save());
		// Gross: 500 × 1.026 = 513 and 1200 × 1.081 = 1297.2, for a total of 1750 + 13.00 + 97.20
		// = 1860.20.
		assertEquals(List.of("2.60 % 513 13.00", "8.10 % 1297.2 97.20"), rows(declaration));
		assertAmount("1860.20", declaration.turnoverComputation.totalConsideration);
		declaration.effectiveReportingMethod.inputTaxCorrections = null;
		// With the input tax back at 16.20, the total is again 94.
		assertAmount("94", declaration.getTotalVat());
	}

	// helpers

	private static JsonSession page(Class<?> codeClass) {
		// Logs in as Admin, opens the codes page and, on it, the subpage captioned by the given
		// code class.
		return new JsonSession().login("Admin", "123456").click(new CodesTablePage().getTitle()).open(Resources.getString(codeClass));
	}

	/**
	 * Each string such as "2018 7.7" is split at fixed positions: the first four characters give
	 * the year, and everything after the blank gives the percent.
	 */
	private static Vat vat(String description, String percent2018, String percent2024) {
		Vat vat = new Vat();
		vat.country = "CH";
		vat.description = description;
		vat = Backend.save(vat);
		for (String yearAndPercent : List.of("2018 " + percent2018, "2024 " + percent2024)) {
			VatValue value = new VatValue();
			value.vat = vat;
			value.year = Integer.valueOf(yearAndPercent.substring(0, 4));
			value.percent = new BigDecimal(yearAndPercent.substring(5));
			Backend.insert(value);
		}
		return vat;
	}

	/**
	 * Builds an unsaved invoice dated June 1 of the year, with one article-less position per
	 * percent, and asks Vat for its year.
	 */
	private static Integer vatYear(int year, String... percents) {
		Invoice invoice = new Invoice();
		invoice.date = LocalDate.of(year, 6, 1);
		for (String percent : percents) {
			InvoicePosition position = new InvoicePosition();
			position.vatPercent = new BigDecimal(percent);
			invoice.positions.add(position);
		}
		return Vat.guessVatYear(invoice);
	}

	/**
	 * The VAT code is set on the article base, which is saved; the article is read back so it
	 * carries that code.
	 */
	private static Article article(String name, Vat vat, String price) {
		Article article = PurchaseFixture.article(name, name, price);
		article.articleBase.vat = vat;
		Backend.save(article.articleBase);
		return Backend.read(Article.class, article.id);
	}

	private static Invoice invoice(int day, Object... articlesAndQtys) {
		return new InvoiceCreator().save(newInvoice(day, articlesAndQtys));
	}

	/**
	 * Takes alternating arguments, an Article and then its quantity as a String; any other order
	 * fails with a ClassCastException. Positions left by the initialization are cleared first, so
	 * only these remain.
	 */
	private static Invoice newInvoice(int day, Object... articlesAndQtys) {
		InvoiceCreator creator = new InvoiceCreator();
		Invoice invoice = new Invoice();
		invoice.init(customer);
		creator.initializeObject(invoice, true);
		invoice.address = customer.address.toLine();
		invoice.date = year.start.plusDays(day);
		invoice.positions.clear();
		for (int i = 0; i < articlesAndQtys.length; i += 2) {
			InvoicePosition position = new InvoicePosition();
			position.setOrder(invoice);
			position.setArticle((Article) articlesAndQtys[i], new BigDecimal((String) articlesAndQtys[i + 1]));
			Position.addPosition(invoice.positions, position);
		}
		return invoice;
	}

	/**
	 * One unit at the given price; returned so the caller can set its VAT percent.
	 */
	private static InvoicePosition position(Invoice invoice, Position.PositionType type, String price) {
		InvoicePosition position = new InvoicePosition();
		position.setOrder(invoice);
		position.type = type;
		position.qty = BigDecimal.ONE;
		position.price = new BigDecimal(price);
		Position.addPosition(invoice.positions, position);
		return position;
	}

	/**
	 * The bill's first position, present after initialization, is linked to the bill and filled
	 * in, and the bill is saved as unpaid.
	 */
	private static void bill(int day, Article article, String qty, String price) {
		BillCreator creator = new BillCreator(BillCreator.BillCreatorType.unpaid);
		Bill bill = new Bill();
		Person supplier = PurchaseFixture.supplier("Schuhfabrik");
		bill.init(supplier);
		creator.initializeObject(bill, true);
		bill.address = supplier.address.toLine();
		bill.date = year.start.plusDays(day);
		bill.positions.get(0).setOrder(bill);
		PurchaseFixture.position(bill.positions.get(0), article, qty, price);
		creator.save(bill);
	}

	/** The invoice's bookings as "type amount percent", only those in force or all of them. */
	private static List<String> bookings(Invoice invoice, boolean inForce) {
		// A booking is in force if no AccountStornoTrx is stored with the same id; types other
		// than invoice and invoiceVat are dropped, and rows are sorted by id.
		return Backend.find(AccountTrx.class, By.field(AccountTrx.$.order, invoice.id).order(AccountTrx.$.id)).stream()
				.filter(t -> (t.type == AccountTrxType.invoice || t.type == AccountTrxType.invoiceVat) && (!inForce || Backend.read(AccountStornoTrx.class, t.id) == null))
				.map(t -> t.type + " " + t.amount.stripTrailingZeros().toPlainString() + " " + t.vatPercent.stripTrailingZeros().toPlainString()).toList();
	}

	private static List<String> rows(VatDeclaration declaration) {
		// Each rate row becomes "percent turnover tax", with the turnover stripped of trailing
		// zeros.
		return declaration.effectiveReportingMethod.suppliesPerTaxRate.stream().map(r -> r.getVatPercent() + " " + r.turnover.stripTrailingZeros().toPlainString() + " " + r.getResult()).toList();
	}

	/**
	 * compareTo ignores the scale, so "1750" matches 1750.00.
	 */
	private static void assertAmount(String expected, BigDecimal actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
	}
}
