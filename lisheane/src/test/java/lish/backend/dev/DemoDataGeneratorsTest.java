/*
 * Runs each demo generator as a job from the Jobs page of a JsonSession and compares backend
 * counts before and after. A Quartz job listener on the default scheduler puts the job name into
 * FINISHED when a job ends, and run blocks on that queue, so the counts are read only after the
 * job has finished. All four tests share one backend with a customer and an article, and
 * generators add to each other's data. So every check works on differences, not absolute counts.
 */
package lish.backend.dev;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lish.JsonSession;
import lish.LisheaneTestSupport;
import lish.frontend.sale.SaleFixture;
import lish.model.article.Article;
import lish.model.finance.AccountTrx;
import lish.model.person.Person;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;
import lish.model.stock.StockQty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

/**
 * The four demo generators (dev mode), each triggered from the Jobs page, on a shop that has one
 * customer and one article to begin with.
 */
public class DemoDataGeneratorsTest {

	/**
	 * Filled by the scheduler thread and drained by the test thread. A failed job adds its name
	 * with the exception message, so the equality in run fails and shows the message.
	 */
	private static final BlockingQueue<String> FINISHED = new LinkedBlockingQueue<>();

	@BeforeAll
	public static void start() throws Exception {
		System.setProperty("MjDevMode", "true");
		LisheaneTestSupport.login("Dev");
		SaleFixture.customer("Anna", "Muster", "8001", "Zürich");
		SaleFixture.article("Tasse", "12.50", 20);
		StdSchedulerFactory.getDefaultScheduler().getListenerManager().addJobListener(new JobListenerSupport() {
			@Override
			public String getName() {
				return "test";
			}

			@Override
			public void jobWasExecuted(JobExecutionContext context, JobExecutionException x) {
				FINISHED.add(context.getJobDetail().getKey().getName() + (x != null ? " " + x.getMessage() : ""));
			}
		});
	}

	private static void run(String job) throws InterruptedException {
		new JsonSession().login("Dev", "1234").click("Jobs").select(job).click("Jetzt ausführen");
		// poll returns null after ten minutes, which also fails the assertion.
		assertEquals(job, FINISHED.poll(10, TimeUnit.MINUTES));
	}

	private static long count(Class<?> clazz, Criteria criteria) {
		return Backend.count(clazz, criteria);
	}

	private static long customers() {
		return count(Person.class, By.field(Person.$.isCustomer, true));
	}

	private static Criteria datedBetween(Object dateKey, LocalDate from, LocalDate to) {
		// Both bounds are inclusive; with from and to both today only today's rows match.
		return By.field(dateKey, FieldOperator.greaterOrEqual, from).and(By.field(dateKey, FieldOperator.lessOrEqual, to));
	}

	/** Sales, deliveries and invoices in the period: each new sale is stored once with its delivery and invoice. */
	private static List<Long> salesDeliveriesInvoices(LocalDate from, LocalDate to) {
		// In the order sale, delivery, invoice.
		return List.of(count(Sale.class, datedBetween(Sale.$.date, from, to)), count(Delivery.class, datedBetween(Delivery.$.date, from, to)), count(Invoice.class, datedBetween(Invoice.$.date, from, to)));
	}

	@Test
	public void tanzshopFillsTheShopWithArticlesCustomersAndTheirSalesOfTheLastYear() throws Exception {
		LocalDate today = LocalDate.now();
		long articles = count(Article.class, By.ALL), stockQtys = count(StockQty.class, By.ALL), customers = customers(), sales = count(Sale.class, By.ALL);
		// The window runs from 365 days ago up to yesterday, so rows of today are left out.
		List<Long> lastYear = salesDeliveriesInvoices(today.minusDays(365), today.minusDays(1));

		run("Generator Tanzshop");

		assertEquals(46, count(Article.class, By.ALL) - articles, "13 products with their variants");
		assertEquals(46, count(StockQty.class, By.ALL) - stockQtys, "each with its stock");
		// No stock quantity of any article, the setup article with 20 included, is below 3.
		assertEquals(0, count(StockQty.class, By.field(StockQty.$.qty, FieldOperator.less, BigDecimal.valueOf(3))));
		assertEquals(29, customers() - customers, "4 dance schools and 25 dancers");
		long newSales = count(Sale.class, By.ALL) - sales;
		assertTrue(newSales > 50, "about 125 sales: " + newSales);
		List<Long> after = salesDeliveriesInvoices(today.minusDays(365), today.minusDays(1));
		// Every new sale lies in the window and brings exactly one delivery and one invoice dated
		// in it.
		assertEquals(List.of(newSales, newSales, newSales), List.of(after.get(0) - lastYear.get(0), after.get(1) - lastYear.get(1), after.get(2) - lastYear.get(2)));
	}

	@Test
	public void personGeneratorAddsTenCustomersWithTheirSalesOfToday() throws Exception {
		LocalDate today = LocalDate.now();
		long customers = customers();
		List<Long> todays = salesDeliveriesInvoices(today, today);

		run("Generator Personen");

		assertEquals(10, customers() - customers);
		List<Long> after = salesDeliveriesInvoices(today, today);
		long newSales = after.get(0) - todays.get(0);
		assertTrue(newSales > 0);
		// The first pair is trivially equal; the check is that deliveries and invoices of today
		// grew by the same number as the sales.
		assertEquals(List.of(newSales, newSales, newSales), List.of(newSales, after.get(1) - todays.get(1), after.get(2) - todays.get(2)));
	}

	@Test
	public void saleGeneratorAddsSalesOfTheLast1000DaysForTheCustomers() throws Exception {
		LocalDate today = LocalDate.now();
		long sales = count(Sale.class, By.ALL), customers = customers();
		// A baseline for the 1000 days up to yesterday, to show that all new sales fall in this
		// range.
		long inPeriod = count(Sale.class, datedBetween(Sale.$.date, today.minusDays(1000), today.minusDays(1)));

		run("Generator Verkäufe");

		long newSales = count(Sale.class, By.ALL) - sales;
		assertTrue(newSales > 1000, "about 4000 sales: " + newSales);
		assertEquals(newSales, count(Sale.class, datedBetween(Sale.$.date, today.minusDays(1000), today.minusDays(1))) - inPeriod);
		// The sales go to the customers that already exist; none are added.
		assertEquals(customers, customers(), "for the existing customers");
	}

	@Test
	public void bookingGeneratorAddsBookingsOfTheLast240Days() throws Exception {
		LocalDate today = LocalDate.now();
		// Manual bookings dated from 240 days ago up to yesterday.
		Criteria manualOfPeriod = By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.manual).and(datedBetween(AccountTrx.$.date, today.minusDays(240), today.minusDays(1)));
		long bookings = count(AccountTrx.class, manualOfPeriod);

		run("Generator Buchungen");

		List<AccountTrx> all = Backend.find(AccountTrx.class, manualOfPeriod);
		assertTrue(all.size() - bookings > 100, "about 2000 bookings: " + (all.size() - bookings));
		assertTrue(all.stream().map(t -> t.date).distinct().count() > 100, "spread over the days");
		// Each booking has a non-negative amount (zero allowed), two different accounts and a
		// creating user.
		assertTrue(all.stream().allMatch(t -> t.amount.signum() >= 0 && !t.sollAccount.id.equals(t.habenAccount.id) && t.createUser != null));
	}
}
