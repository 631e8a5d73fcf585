/*
 * Runs the bookkeeping of a business year through the editors, transactions and pages the web
 * application uses. It covers opening saldos, new accounts, manual bookings, invoices, bills,
 * payments, stornos, reports and the year-end closing. All tests share the one year opened in
 * setup and the two persons, and each test books on top of what others have left. For that reason
 * most assertions compare a saldo before and after a step instead of absolute values, and
 * account() queries the backend anew on each call.
 */
package lish.frontend.finance;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lish.LisheaneTestSupport;
import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.finance.AccountSaldoTransaction;
import lish.backend.finance.AccountTrxViewLoader;
import lish.backend.finance.InitializeAccountsTransaction;
import lish.backend.finance.PaymentTransaction;
import lish.frontend.sale.SaleFixture;
import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxView;
import lish.model.finance.BusinessYear;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;
import lish.report.OrderPdfGenerator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonPageManager;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;

/**
 * The accounting jobs through the editors, transactions and pages the web application
 * runs, in a business year opened with Kasse 500, Bank 10000 and Eigenkapital 10500.
 */
public class AccountingJobsTest {

	/**
	 * Created once in setup and used by every test.
	 */
	private static BusinessYear year;
	private static Person customer, supplier;

	@BeforeAll
	public static void openBusinessYear() {
		LisheaneTestSupport.login("Admin");
		// The editors need a JsonFrontend with a session to build their forms.
		Frontend.setInstance(new JsonFrontend());
		JsonFrontend.setSession(new JsonPageManager());

		BusinessYearCreator creator = new BusinessYearCreator();
		BusinessYear newYear = creator.createObject();
		// A new year starts in the simplified mode; editing it later shows the complete chart of
		// accounts.
		assertEquals(BusinessYear.BusinessYearEditMode.einzelfirmaVereinfacht, newYear.businessYearEditMode);
		// The openings total zero (500 plus 10000 minus 10500), so the creator's validation adds
		// no messages.
		opening(newYear, 1000).saldo = new BigDecimal("500");
		opening(newYear, 1020).saldo = new BigDecimal("10000");
		opening(newYear, 2800).saldo = new BigDecimal("-10500");
		assertTrue(messages(m -> creator.validate(newYear, m)).isEmpty());
		year = creator.save(newYear);

		customer = person("Anna Muster", false);
		supplier = person("Papeterie Meier", true);
	}

	@Test
	public void chartOfAccountsIsGivenOnceAndItsConfigurationCompleted() {
		AccountConfiguration configuration = Backend.find(AccountConfiguration.class, By.ALL).get(0);
		// The configuration links its roles to these account numbers in this order, e.g. debtors
		// 1100, creditors 2000, proprietor 2800 and the private account 2850.
		assertEquals(List.of(10, 1100, 2000, 9100, 2850, 9200, 2800, 3200, 3400), List.of(configuration.liquidGroup.number, configuration.debitoren.number, configuration.creditoren.number,
				configuration.opening.number, configuration.privateAccount.number, configuration.profitLoss.number, configuration.proprietor.number,
				configuration.erloeseArtikel.number, configuration.erloeseDienstleistungen.number));

		long accounts = Backend.count(Account.class, By.ALL);
		// Clearing the input VAT link checks that initializing again fills the link without adding
		// accounts or a second configuration.
		configuration.vorsteuer = null;
		Backend.update(configuration);
		Backend.execute(new InitializeAccountsTransaction(100));
		assertEquals(accounts, Backend.count(Account.class, By.ALL));
		assertEquals(1L, Backend.count(AccountConfiguration.class, By.ALL));
		// After initializing again, the link points to account 1170.
		assertEquals(1170, Backend.find(AccountConfiguration.class, By.ALL).get(0).vorsteuer.number);
	}

	@Test
	public void newCashAccountGetsAFreeNumberAndItsOpeningSaldoAndIsEdited() {
		AccountCreator creator = new AccountCreator(year, true);
		AccountCreator.AccountEditModel model = creator.createObject();
		// The creator proposes 1001, the number after the existing 1000.
		assertEquals(1001, model.account.number);
		model.accountType = AccountCreator.AccountEditModel.AccountType.cash;
		// A cash account has no bank account.
		model.bankAccount = null;
		model.account.name = "Kasse Filiale";
		model.openingSaldo = new BigDecimal("200");
		assertTrue(messages(m -> creator.validate(model, m)).isEmpty());
		Account account = creator.save(model);

		// The new account's stored saldo and its opening in the year are both the 200 entered, and
		// the private account's opening gets -200.
		assertAmount("200", Backend.read(Account.class, account.id).saldo);
		assertAmount("200", account.getOpeningSaldo(year));
		assertAmount("-200", Account.get().privateAccount.getOpeningSaldo(year));
		assertTrue(new AccountTablePage().load().stream().anyMatch(a -> a.number == 1001 && a.saldo.compareTo(new BigDecimal("200")) == 0));

		account.bankAccount = null;
		AccountEditor editor = new AccountEditor(year, account);
		AccountCreator.AccountEditModel editModel = editor.createObject();
		editModel.account.name = "Kasse Laden";
		editor.save(editModel);
		assertEquals("Kasse Laden", Backend.read(Account.class, account.id).name);

		// the private account takes the counter booking, the openings of the year still balance
		BusinessYearEditor yearEditor = new BusinessYearEditor();
		yearEditor.selectionChanged(year);
		// Validating the reloaded year confirms that the +200 and the -200 still cancel out in its
		// openings.
		assertTrue(messages(m -> yearEditor.validate(yearEditor.createObject(), m)).isEmpty());
	}

	@Test
	public void businessYearBooksItsOpeningsAndTheirChanges() {
		assertAmount("500", account(1000).getOpeningSaldo(year));
		assertAmount("-10500", account(2800).getOpeningSaldo(year));
		// The opening account holds the counter bookings of all openings, so its saldo is zero
		// while they balance.
		assertAmount("0", Backend.execute(new AccountSaldoTransaction(Account.get().opening, null, false)));
		// Kept so the check below can confirm that the change replaces this booking with a storno.
		AccountTrx bankOpening = account(1020).getOpeningTransaction(year);

		BusinessYearEditor editor = new BusinessYearEditor();
		editor.selectionChanged(year);
		assertTrue(editor.isEnabled());
		BusinessYear edited = editor.createObject();
		assertEquals(BusinessYear.BusinessYearEditMode.kompletterKontoRahmen, edited.businessYearEditMode);
		// Raising the bank by 2000 and booking -2000 on 2400 keeps the total at zero.
		opening(edited, 1020).saldo = new BigDecimal("12000");
		opening(edited, 2400).saldo = new BigDecimal("-2000");
		assertTrue(messages(m -> editor.validate(edited, m)).isEmpty());
		editor.save(edited);

		assertAmount("12000", account(1020).getOpeningSaldo(year));
		assertAmount("-2000", account(2400).getOpeningSaldo(year));
		// The old opening booking of the bank now has a storno record under its id.
		assertNotNull(Backend.read(AccountStornoTrx.class, bankOpening.id));
		assertAmount("0", Backend.execute(new AccountSaldoTransaction(Account.get().opening, null, false)));
	}

	@Test
	public void openingSaldosMustTotalZero() {
		BusinessYearEditor editor = new BusinessYearEditor();
		editor.selectionChanged(year);
		BusinessYear edited = editor.createObject();
		// The year is only edited in memory; nothing in this test is saved.
		Account kasse = opening(edited, 1000);
		// One more on the cash account makes the openings total 1, so validation fails.
		kasse.saldo = kasse.saldo.add(BigDecimal.ONE);
		assertFalse(messages(m -> editor.validate(edited, m)).isEmpty());
		// The -1 on 2100 balances the openings again.
		opening(edited, 2100).saldo = new BigDecimal("-1");
		assertTrue(messages(m -> editor.validate(edited, m)).isEmpty());
	}

	@Test
	public void manualBookingIsStoredAndMovesTheSaldos() {
		// Saldos before the booking; the checks compare differences because other tests have
		// already booked on these accounts.
		BigDecimal bank = account(1020).saldo, rent = account(6000).saldo, liquid = account(10).saldo;

		ManualAccountTransactionEditor editor = new ManualAccountTransactionEditor();
		AccountTrx accountTrx = editor.createObject();
		// Inside the open year, 73 days after its start.
		accountTrx.date = year.start.plusDays(73);
		accountTrx.amount = new BigDecimal("1200");
		accountTrx.sollAccount = account(6000);
		accountTrx.habenAccount = account(1020);
		accountTrx.description = "Miete März";
		assertTrue(messages(m -> editor.validate(accountTrx, m)).isEmpty());
		Long id = editor.save(accountTrx);

		AccountTrx stored = Backend.read(AccountTrx.class, id.intValue());
		assertEquals(AccountTrx.AccountTrxType.manual, stored.type);
		assertEquals("Miete März", stored.description);
		assertAmount("1200", account(6000).saldo.subtract(rent));
		assertAmount("-1200", account(1020).saldo.subtract(bank));
		// The liquid group 10 moves with the bank account, by -1200 as well.
		assertAmount("-1200", account(10).saldo.subtract(liquid));
		// The stored bank saldo matches the saldo computed from its bookings with no date limit.
		assertAmount(account(1020).saldo.toPlainString(), Backend.execute(new AccountSaldoTransaction(account(1020), null, false)));
	}

	@Test
	public void invoiceAndBillAreBookedAndAChangeRebooksWithStornos() {
		Invoice invoice = invoice(new InvoiceCreator(), customer, year.start.plusDays(99), "Beratung", "10", "150");
		// 10 times 150 books 1500 from debtors 1100 to revenue 3400. The invoice has no VAT rate,
		// and no VAT booking appears.
		assertEquals(List.of("1100/3400 1500"), bookings(invoice.id, AccountTrx.AccountTrxType.invoice, AccountTrx.AccountTrxType.invoiceVat));
		assertAmount("1500", invoice.valueAccounted);

		Bill bill = bill(supplier, year.start.plusDays(109), "Büromaterial", "1", "320");
		// The bill books 320 from 4400 to creditors 2000.
		assertEquals(List.of("4400/2000 320"), bookings(bill.id, AccountTrx.AccountTrxType.bill, AccountTrx.AccountTrxType.billVat));

		// with a VAT rate on the invoice its revenue is booked again without the VAT
		invoice.vatPercent = new BigDecimal("8.1");
		Backend.update(invoice);
		// Booking the stored invoice again with its new VAT rate reverses the earlier booking with
		// stornos and books it anew.
		Backend.execute(new AccountInvoiceTransaction<>(Backend.read(Invoice.class, invoice.id), true));
		List<AccountTrx> trxs = Backend.find(AccountTrx.class, By.field(AccountTrx.$.order, invoice.id)).stream().filter(t -> t.type == AccountTrx.AccountTrxType.invoice || t.type == AccountTrx.AccountTrxType.invoiceVat).toList();
		// A booking counts as stornoed when an AccountStornoTrx exists under its id.
		Map<Boolean, List<AccountTrx>> byStorno = trxs.stream().collect(Collectors.partitioningBy(t -> Backend.read(AccountStornoTrx.class, t.id) != null));
		// The two stornoed bookings cancel each other to zero.
		assertEquals(2, byStorno.get(true).size());
		assertAmount("0", byStorno.get(true).stream().map(t -> t.amount).reduce(BigDecimal.ZERO, BigDecimal::add));
		List<AccountTrx> inForce = byStorno.get(false);
		// The bookings in force credit revenue 3400 and 2200, and together still make 1500; the
		// booking on 2200 is positive.
		assertEquals(List.of(3400, 2200), inForce.stream().map(t -> t.habenAccount.number).toList());
		assertAmount("1500", inForce.get(0).amount.add(inForce.get(1).amount));
		assertTrue(inForce.get(1).amount.signum() > 0);
	}

	@Test
	public void invoicePaidInTwoPartsAndBillPaidOnce() {
		Invoice invoice = invoice(new InvoiceCreator(), customer, year.start.plusDays(120), "Schulung", "10", "150");
		// Saldos before the payments; only their changes are checked.
		BigDecimal debtors = account(1100).saldo, bank = account(1020).saldo;

		// A part payment of 600 leaves 900 open and sets the status to partly.
		pay(invoice, year.start.plusDays(130), "600");
		invoice = Backend.read(Invoice.class, invoice.id);
		assertEquals(Invoice.InvoiceStatus.partly, invoice.status);
		assertAmount("900", invoice.getValueOpen());
		// With no amount given, the editor's proposed amount is kept, and the invoice ends up
		// paid, dated on this last payment.
		pay(invoice, year.start.plusDays(150), null);
		invoice = Backend.read(Invoice.class, invoice.id);
		assertEquals(Invoice.InvoiceStatus.paid, invoice.status);
		assertEquals(year.start.plusDays(150), invoice.datePaid);
		// Both payments together move 1500 from debtors to the bank.
		assertAmount("-1500", account(1100).saldo.subtract(debtors));
		assertAmount("1500", account(1020).saldo.subtract(bank));

		Bill bill = bill(supplier, year.start.plusDays(110), "Papier", "2", "40");
		pay(bill, year.start.plusDays(119), null);
		assertEquals(Invoice.InvoiceStatus.paid, Backend.read(Bill.class, bill.id).status);
		// 2 times 40 gives 80, booked to creditors and then paid from the bank.
		assertEquals(List.of("4400/2000 80", "2000/1020 80"), bookings(bill.id, AccountTrx.AccountTrxType.bill, AccountTrx.AccountTrxType.billPayment));
	}

	@Test
	public void paymentCannotExceedTheOpenValue() {
		Invoice invoice = invoice(new InvoiceCreator(), customer, year.start.plusDays(140), "Kurs", "1", "100");

		PaymentEditor editor = new PaymentEditor();
		editor.selectionChanged(invoice);
		PaymentEditor.PaymentEditModel model = editor.createObject();
		model.account = account(1020);
		// Five cents above the open 100.
		model.amount = new BigDecimal("100.05");
		assertFalse(messages(m -> editor.validate(model, m)).isEmpty());

		// The transaction also refuses the overpayment itself, so the invoice stays open and no
		// payment is booked.
		assertThrows(IllegalStateException.class, () -> Backend.execute(new PaymentTransaction(account(1020), year.start.plusDays(141), null, invoice, new BigDecimal("100.05"))));
		assertEquals(Invoice.InvoiceStatus.open, Backend.read(Invoice.class, invoice.id).status);
		assertTrue(bookings(invoice.id, AccountTrx.AccountTrxType.invoicePayment).isEmpty());
	}

	@Test
	public void stornoReversesTheBookingsAndTheSaldoFollows() {
		Invoice invoice = invoice(new InvoiceCreator(), customer, year.start.plusDays(129), "Schulung", "2", "200");
		Account debtors = account(1100);
		// The debtors saldo up to today, including this invoice's 400.
		BigDecimal before = Backend.execute(new AccountSaldoTransaction(debtors, LocalDate.now(), false));

		// Cancelling books the 400 again with the sign reversed.
		Invoice cancelled = (Invoice) Backend.execute(new Invoice.InvoiceCancelTransaction(invoice));
		assertEquals(Invoice.InvoiceStatus.cancelled, cancelled.status);
		assertEquals(List.of("1100/3400 400", "1100/3400 -400"), bookings(invoice.id, AccountTrx.AccountTrxType.invoice));
		// Only the reversal was booked after the saldo was taken, so debtors end 400 lower.
		assertAmount(before.subtract(new BigDecimal("400")).toPlainString(), Backend.execute(new AccountSaldoTransaction(debtors, LocalDate.now(), false)));

		// With false the loader leaves out the stornoed bookings; with true it lists them all.
		List<AccountTrxView> shown = Backend.execute(new AccountTrxViewLoader(debtors, year, false));
		List<AccountTrxView> all = Backend.execute(new AccountTrxViewLoader(debtors, year, true));
		List<AccountTrxView> pair = all.stream().filter(t -> invoice.id.equals(t.order) && t.type == AccountTrx.AccountTrxType.invoice).toList();
		// Each booking of the pair names the other in its storno field.
		assertEquals(List.of(pair.get(1).id, pair.get(0).id), List.of(pair.get(0).storno, pair.get(1).storno));
		assertEquals(all.size() - 2, shown.size());
		assertTrue(shown.stream().noneMatch(pair::contains));
		// The running saldo of the last listed booking equals the account's current saldo.
		assertAmount(Backend.execute(new AccountSaldoTransaction(debtors, null, false)).toPlainString(), all.get(all.size() - 1).accountSaldo);
	}

	@Test
	public void balanceSheetAndProfitAndLossAddUp() {
		invoice(new InvoiceCreator(), customer, year.start.plusDays(160), "Beratung", "3", "150");
		// Books 65 from 6500 to cash 1000.
		manual(year.start.plusDays(161), 6500, 1000, "65");

		List<BalanceReportPage.AccountReportItem> balance = new BalanceReportPage().load();
		List<BalanceReportPage.AccountReportItem> profitLoss = new ProfitLossReportPage().load();
		// The balance report holds only balance accounts, and the profit and loss report holds
		// none.
		assertTrue(balance.stream().allMatch(i -> i.account.isBalance()) && profitLoss.stream().noneMatch(i -> i.account.isBalance()));
		BigDecimal profit = year.getProfitLoss();
		// The soll of item 1 less the haben of item 2 equals the year's profit.
		assertAmount(profit.toPlainString(), item(balance, 1).getSoll().subtract(item(balance, 2).getHaben()));
		// The profit and loss items numbered below 10 add up to the negated profit.
		assertAmount(profit.negate().toPlainString(), profitLoss.stream().filter(i -> i.account.number < 10).map(i -> i.account.saldo).reduce(BigDecimal.ZERO, BigDecimal::add));
		// The bank saldo in the balance report equals the bank saldo computed up to the end of the
		// year.
		assertAmount(item(balance, 1020).saldo.toPlainString(), Backend.execute(new AccountSaldoTransaction(account(1020), year.end, false)));
	}

	@Test
	public void freeInvoiceAndReceiptAreBookedAndPrinted() {
		// A receipt has no customer and is paid at once.
		Invoice receipt = invoice(new InvoiceCreator.ReceiptCreator(), null, year.start.plusDays(165), "Barverkauf", "1", "80");
		assertEquals(Invoice.InvoiceStatus.paid, receipt.status);
		assertAmount("80", receipt.valuePaid);
		// Being paid in cash, it books 80 from 1000 to revenue 3400 instead of from debtors.
		assertEquals(List.of("1000/3400 80"), bookings(receipt.id, AccountTrx.AccountTrxType.invoice));

		Invoice invoice = invoice(new InvoiceCreator(), customer, year.start.plusDays(166), "Beratung", "1", "90");
		assertEquals(Invoice.InvoiceStatus.open, invoice.status);
		assertTrue(invoice.number.startsWith("RG-"), invoice.number);
		assertEquals(List.of("1100/3400 90"), bookings(invoice.id, AccountTrx.AccountTrxType.invoice));
		// The first five bytes of the printed PDF are read as ISO-8859-1 and must begin with the
		// "%PDF" header.
		assertTrue(new String(new OrderPdfGenerator().print(invoice), 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	@Test
	public void saleOfValueZeroIsSavedAndBooksNothing() {
		// a service sale gives an article that is no service the quantity zero
		Sale sale = SaleFixture.save(SaleFixture.newSale(Sale.SaleType.service, customer, SaleFixture.article("Tanzschuh", "120", 5), 0));
		// The sale still gets an invoice, but its value of zero books nothing on it.
		assertNotNull(sale.invoice);
		assertTrue(bookings(sale.invoice.id, AccountTrx.AccountTrxType.invoice, AccountTrx.AccountTrxType.invoiceVat).isEmpty());
	}

	@Test
	public void balanceDashShowsLiquidDebtorsAndCreditors() {
		invoice(new InvoiceCreator(), customer, year.start.plusDays(170), "Beratung", "1", "70");
		List<Account> dash = new BalanceDash().load();
		List<Integer> numbers = dash.stream().map(a -> a.number).toList();
		assertTrue(numbers.containsAll(List.of(1000, 1020, 1100, 2000)), numbers.toString());
		// The first dash entry belongs to the liquid group.
		assertTrue(Account.get().liquidGroup.contains(dash.get(0)));
		for (Account account : dash) {
			// Each dash saldo matches the stored saldo of the same account.
			assertAmount(account(account.number).saldo.toPlainString(), account.saldo);
		}
	}

	@Test
	public void debitEqualsCredit() {
		manual(year.start.plusDays(180), 6940, 1020, "12.50");
		List<Account> accounts = Backend.find(Account.class, By.ALL);
		// Over all non-group accounts, soll and haben cancel, so the saldos add up to zero.
		assertAmount("0", accounts.stream().filter(a -> !a.isGroup).map(a -> a.saldo).reduce(BigDecimal.ZERO, BigDecimal::add));

		// Recalculating from the bookings must reproduce each saldo read before.
		Backend.execute(new RecalculateSaldosTransaction());
		for (Account account : accounts) {
			assertAmount(account.saldo.toPlainString(), account(account.number).saldo);
		}
	}

	@Test
	public void closingBookingCarriesTheProfitAndReopeningCancelsIt() {
		// A booking of 333 from the bank to 3600 changes the year's profit before the closing.
		manual(year.start.plusDays(200), 1020, 3600, "333");
		BigDecimal profit = year.getProfitLoss();
		BigDecimal proprietor = account(2800).saldo, privateSaldo = account(2850).saldo;

		CloseBusinessYearEditor editor = new CloseBusinessYearEditor();
		editor.selectionChanged(Backend.read(BusinessYear.class, year.id));
		assertTrue(editor.isEnabled());
		// The closing and its checks run inside try, so the year is reopened even when a check
		// fails; the other tests book in this year and need it open.
		BusinessYear closed = editor.save(editor.createObject());
		try {
			AccountTrx closeTrx = closed.closeTrx;
			assertEquals(AccountTrx.AccountTrxType.closing, closeTrx.type);
			assertEquals(year.end, closeTrx.date);
			assertAmount(profit.abs().toPlainString(), closeTrx.amount);
			// A profit is booked from 9200 and a loss from 2800, and the amount is the absolute
			// profit.
			assertEquals(profit.signum() >= 0 ? 9200 : 2800, closeTrx.sollAccount.number);
			// The closing carries the private account's saldo and the profit onto 2800, so 2800
			// moves by privateSaldo minus profit. With a private saldo of -200 and a profit of
			// 500, it moves by -700, and the private account is left at zero.
			assertAmount(privateSaldo.subtract(profit).toPlainString(), account(2800).saldo.subtract(proprietor));
			assertAmount("0", account(2850).saldo);
			assertFalse(BusinessYear.openAt(year.start.plusDays(1)));

			ManualAccountTransactionEditor manualEditor = new ManualAccountTransactionEditor();
			AccountTrx late = manualEditor.createObject();
			late.date = year.end;
			// A booking dated in the closed year is refused by validation.
			assertFalse(messages(m -> manualEditor.validate(late, m)).isEmpty());
		} finally {
			// Reopening removes the close link and stornos the closing booking, so 2800 returns to
			// its saldo before the closing.
			Backend.execute(new CloseBusinessYearTransaction.ReopenBusinessYearTransaction(closed));
		}
		assertNull(Backend.read(BusinessYear.class, year.id).closeTrx);
		assertNotNull(Backend.read(AccountStornoTrx.class, closed.closeTrx.id));
		assertAmount(proprietor.toPlainString(), account(2800).saldo);
	}

	// helpers

	private static Account opening(BusinessYear businessYear, int number) {
		// Reads from the year's own account list, which the editor validates and saves, not from
		// the backend.
		return businessYear.accounts.stream().filter(a -> a.number == number).findFirst().orElseThrow();
	}

	/**
	 * Reads the account anew, so its saldo reflects every booking so far; get(0) throws if no
	 * account has that number.
	 */
	private static Account account(int number) {
		return Backend.find(Account.class, By.field(Account.$.number, number)).get(0);
	}

	/**
	 * Returns the account of the report item with that number; throws if the report has none.
	 */
	private static Account item(List<BalanceReportPage.AccountReportItem> items, int number) {
		return items.stream().map(i -> i.account).filter(a -> a.number == number).findFirst().orElseThrow();
	}

	/**
	 * Collects the messages a validate call adds; an empty list means the object passed
	 * validation.
	 */
	private static List<ValidationMessage> messages(Consumer<List<ValidationMessage>> validation) {
		List<ValidationMessage> messages = new ArrayList<>();
		validation.accept(messages);
		return messages;
	}

	private static void assertAmount(String expected, BigDecimal actual) {
		// compareTo ignores scale, so "1500" matches 1500.00; the failure message shows both
		// values.
		assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
	}

	private static Person person(String name, boolean supplier) {
		Person person = new Person();
		// The name doubles as the person number.
		person.number = name;
		person.name = name;
		person.address.names = name;
		person.address.country = "CH";
		person.address.street = "Hauptstrasse 1";
		person.address.zip = "8000";
		person.address.city = "Zürich";
		person.isCustomer = !supplier;
		person.isSupplier = supplier;
		return Backend.save(person);
	}

	private static Invoice invoice(InvoiceCreator creator, Person person, LocalDate date, String text, String qty, String price) {
		Invoice invoice = new Invoice();
		// initializeObject prepares the invoice for the creator, including the first position that
		// is filled below.
		invoice.init(person);
		creator.initializeObject(invoice, true);
		// A receipt has no person and so no address.
		invoice.address = person != null ? person.address.toLine() : null;
		invoice.date = date;
		invoice.positions.get(0).text = text;
		invoice.positions.get(0).qty = new BigDecimal(qty);
		invoice.positions.get(0).price = new BigDecimal(price);
		return creator.save(invoice);
	}

	private static Bill bill(Person person, LocalDate date, String text, String qty, String price) {
		BillCreator creator = new BillCreator(BillCreator.BillCreatorType.unpaid);
		Bill bill = new Bill();
		bill.init(person);
		creator.initializeObject(bill, true);
		bill.address = person.address.toLine();
		bill.date = date;
		BillPosition position = bill.positions.get(0);
		position.text = text;
		position.qty = new BigDecimal(qty);
		position.price = new BigDecimal(price);
		return creator.save(bill);
	}

	private static void pay(lish.frontend.finance.AbstractInvoiceOrBill<?, ?> document, LocalDate date, String amount) {
		PaymentEditor editor = new PaymentEditor();
		editor.selectionChanged(document);
		assertTrue(editor.isEnabled());
		PaymentEditor.PaymentEditModel model = editor.createObject();
		model.date = date;
		// A null amount keeps the amount the editor proposes.
		if (amount != null) {
			model.amount = new BigDecimal(amount);
		}
		model.account = account(1020);
		assertTrue(messages(m -> editor.validate(model, m)).isEmpty());
		editor.save(model);
	}

	private static void manual(LocalDate date, int soll, int haben, String amount) {
		// Books without validating, unlike the manual booking test; callers pass dates inside the
		// open year.
		ManualAccountTransactionEditor editor = new ManualAccountTransactionEditor();
		AccountTrx accountTrx = editor.createObject();
		accountTrx.date = date;
		accountTrx.sollAccount = account(soll);
		accountTrx.habenAccount = account(haben);
		accountTrx.amount = new BigDecimal(amount);
		editor.save(accountTrx);
	}

	/**
	 * The bookings of an invoice or bill of the types, ordered by id, as "soll/haben amount".
	 */
	private static List<String> bookings(Integer order, AccountTrx.AccountTrxType... types) {
		// stripTrailingZeros followed by toPlainString writes 1500.00 as "1500" and 12.50 as
		// "12.5", never in exponent form.
		return Backend.find(AccountTrx.class, By.field(AccountTrx.$.order, order)).stream().filter(t -> List.of(types).contains(t.type))
				.sorted((a, b) -> a.id.compareTo(b.id)).map(t -> t.sollAccount.number + "/" + t.habenAccount.number + " " + t.amount.stripTrailingZeros().toPlainString()).toList();
	}
}
