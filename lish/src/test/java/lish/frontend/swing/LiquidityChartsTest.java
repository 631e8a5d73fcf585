/*
 * Opens one business year and books four transactions relative to today, once for all tests, then
 * checks the liquidity reports against it. One test reads the daily saldo from
 * LiquiditySaldoReportLoader and compares it with the dataset of the desktop saldo chart. The
 * other test reads the monthly in and out dataset of SwingLiquidityInOutPage. The helpers book,
 * account, assertSaldo and sum reduce bookings and datasets to the values compared.
 */
package lish.frontend.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import lish.Lish;
import lish.backend.finance.AccountTransaction;
import lish.backend.report.LiquiditySaldoReportLoader;
import lish.backend.report.LiquiditySaldoReportLoader.LiquiditySaldoReportItem;
import lish.frontend.finance.BusinessYearCreator;
import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;

import org.jfree.chart.ChartPanel;
import org.jfree.data.category.CategoryDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.util.DateUtils;

/**
 * The liquidity of the start page: a business year opened three months ago with Kasse 500 and
 * Bank 5000, then 50 and 1200 received on the bank, 400 rent paid from the cash and 100 moved from
 * the cash to the bank.
 */
public class LiquidityChartsTest {

	/**
	 * Fixed once, so the bookings and the expected dates share one reference day.
	 */
	private static final LocalDate TODAY = LocalDate.now();

	@BeforeAll
	public static void openYearAndBook() {
		Application.setInstance(new Lish());
		Backend.getInstance();

		BusinessYear year = new BusinessYear();
		year.start = TODAY.minusMonths(3);
		year.end = year.start.plusYears(1).minusDays(1);
		year.name = String.valueOf(year.start.getYear());
		year.currency = Settings.get().currency;
		year.businessYearEditMode = BusinessYear.BusinessYearEditMode.einzelfirmaVereinfacht;
		year.accounts = Backend.find(Account.class, By.ALL);
		// The openings of 1000 and 1020, 500 and 5000, are balanced by -5500 on 2800.
		Map<Integer, String> opening = Map.of(1000, "500", 1020, "5000", 2800, "-5500");
		year.accounts.forEach(a -> a.saldo = new BigDecimal(opening.getOrDefault(a.number, "0")));
		Backend.execute(new BusinessYearCreator.OpenBusinessYearTransaction(year));

		// Each booking debits the first account and credits the second. The receipt of 50 lies 45
		// days back, before the report range of one month, so it can only enter as carried-in
		// saldo.
		book(TODAY.minusDays(45), 1020, 3200, "50");
		book(TODAY.minusDays(20), 1020, 3200, "1200");
		book(TODAY.minusDays(10), 6000, 1000, "400");
		book(TODAY.minusDays(5), 1020, 1000, "100");
	}

	@Test
	public void saldoOfTheLiquidAccountsForEachDayOfTheLastMonth() {
		LocalDate from = TODAY.minusMonths(1);
		List<LiquiditySaldoReportItem> items = Backend.execute(new LiquiditySaldoReportLoader(from, TODAY));
		// One item per day, both ends included: a range of 30 days gives 31 items.
		assertEquals(ChronoUnit.DAYS.between(from, TODAY) + 1, items.size());
		assertEquals(from, items.get(0).date);
		assertEquals(TODAY, items.get(items.size() - 1).date);
		// the opening and the earlier receipt carried in, the transfer between cash and bank neutral
		assertSaldo("5550", items, TODAY.minusDays(21));
		assertSaldo("6750", items, TODAY.minusDays(20));
		assertSaldo("6350", items, TODAY.minusDays(10));
		assertSaldo("6350", items, TODAY);

		// the chart of the desktop start page draws these days
		ChartPanel chart = (ChartPanel) new SwingLiquiditySaldoPage().getContent();
		CategoryDataset dataset = chart.getChart().getCategoryPlot().getDataset();
		assertEquals(items.size(), dataset.getColumnCount());
		// Columns are keyed by the formatted date, the first one being the start of the range.
		assertEquals(DateUtils.format(from), dataset.getColumnKey(0));
		// compareTo ignores the scale, so 6750 equals a saldo such as 6750.00.
		assertEquals(0, new BigDecimal("6750").compareTo((BigDecimal) dataset.getValue("Saldo", DateUtils.format(TODAY.minusDays(20)))));
		assertEquals(0, new BigDecimal("6350").compareTo((BigDecimal) dataset.getValue("Saldo", DateUtils.format(TODAY))));
		assertEquals(Settings.get().currency, chart.getChart().getCategoryPlot().getRangeAxis().getLabel());
	}

	@Test
	public void inAndOutChartShowsTheMonthsOldestFirst() {
		ChartPanel chart = (ChartPanel) new SwingLiquidityInOutPage().getContent();
		CategoryDataset dataset = chart.getChart().getCategoryPlot().getDataset();
		// Twelve monthly columns. The current month is the last column and the month eleven months
		// back is the first, with each key written as the two-digit month, a dot and the year.
		assertEquals(12, dataset.getColumnCount());
		YearMonth now = YearMonth.now();
		assertEquals(String.format("%02d.%d", now.getMonthValue(), now.getYear()), dataset.getColumnKey(11));
		assertEquals(String.format("%02d.%d", now.minusMonths(11).getMonthValue(), now.minusMonths(11).getYear()), dataset.getColumnKey(0));
		// openings and the transfer are no money in or out
		assertEquals(0, new BigDecimal("1250").compareTo(sum(dataset, "Eingang")));
		assertEquals(0, new BigDecimal("400").compareTo(sum(dataset, "Ausgang")));
	}

	private static void book(LocalDate date, int soll, int haben, String amount) {
		AccountTrx accountTrx = new AccountTrx();
		accountTrx.date = date;
		accountTrx.sollAccount = account(soll);
		accountTrx.habenAccount = account(haben);
		accountTrx.amount = new BigDecimal(amount);
		accountTrx.description = "Test";
		Backend.execute(new AccountTransaction(accountTrx));
	}

	private static Account account(int number) {
		// Takes the first account with this number; an IndexOutOfBoundsException follows if none
		// exists.
		return Backend.find(Account.class, By.field(Account.$.number, number)).get(0);
	}

	private static void assertSaldo(String expected, List<LiquiditySaldoReportItem> items, LocalDate date) {
		// Fails with NoSuchElementException if the date is outside the items; the assertion
		// message shows the date and the actual saldo.
		BigDecimal saldo = items.stream().filter(i -> i.date.equals(date)).findFirst().orElseThrow().saldo;
		assertEquals(0, new BigDecimal(expected).compareTo(saldo), date + ": " + saldo);
	}

	private static BigDecimal sum(CategoryDataset dataset, String series) {
		BigDecimal sum = BigDecimal.ZERO;
		for (int column = 0; column < dataset.getColumnCount(); column++) {
			// Null cells count as zero, and every other value is expected to be a BigDecimal.
			Number value = dataset.getValue(dataset.getRowIndex(series), column);
			sum = sum.add(value != null ? (BigDecimal) value : BigDecimal.ZERO);
		}
		return sum;
	}
}
