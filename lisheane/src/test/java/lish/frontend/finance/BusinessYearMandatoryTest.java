package lish.frontend.finance;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Map;

import lish.JsonSession;
import lish.LisheaneTestSupport;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

/**
 * A tenant without business year: the balance sheet asks for one first, whose opening must
 * balance, and the database keeps business years from overlapping.
 */
public class BusinessYearMandatoryTest {

	/**
	 * The counts below start at 0, so no business year exists, and the balance sheet opens the
	 * creator dialog instead of the report.
	 */
	@Test
	public void balanceSheetAsksForABusinessYearFirst() {
		System.setProperty("MjDevMode", "true");
		LisheaneTestSupport.start();
		JsonSession session = new JsonSession().login("Dev", "1234");
		String balanceSheet = new BalanceReportPage().getTitle();

		session.click(balanceSheet);
		@SuppressWarnings("unchecked")
		Map<String, Object> dialog = (Map<String, Object>) session.output.get("dialog");
		assertEquals(new BusinessYearCreator().getTitle(), dialog.get("title"));

		// an opening that does not balance is refused
		LisheaneTestSupport.login("Dev");
		BusinessYearCreator creator = new BusinessYearCreator();
		BusinessYear unbalanced = creator.createObject();
		// A saldo of 100 on account 1000 alone leaves the opening unbalanced.
		unbalanced.accounts.stream().filter(a -> a.number == 1000).findFirst().orElseThrow().saldo = new BigDecimal("100");
		assertThrows(IllegalStateException.class, () -> Backend.execute(new BusinessYearCreator.OpenBusinessYearTransaction(unbalanced)));
		// Neither the year nor any transaction is stored: the failed transaction leaves nothing
		// behind.
		assertEquals(0L, Backend.count(BusinessYear.class, By.ALL));
		assertEquals(0L, Backend.count(AccountTrx.class, By.ALL));

		// Saving the dialog still open in the session creates the year and then shows the balance
		// sheet.
		session.save();
		assertEquals(balanceSheet, session.shownPage());
		BusinessYear year = Backend.find(BusinessYear.class, By.ALL).get(0);

		// ConstraintBusinessYear: a year overlapping another one is not stored, a later one is
		BusinessYear overlapping = new BusinessYear();
		overlapping.name = "überlappend";
		overlapping.currency = year.currency;
		// Overlaps the last 10 days of the stored year.
		overlapping.start = year.end.minusDays(10);
		overlapping.end = year.end.plusYears(1);
		assertThrows(RuntimeException.class, () -> Backend.insert(overlapping));
		// Starting the day after the end, so no day is shared.
		overlapping.start = year.end.plusDays(1);
		Backend.insert(overlapping);
		assertEquals(2L, Backend.count(BusinessYear.class, By.ALL));
	}
}
