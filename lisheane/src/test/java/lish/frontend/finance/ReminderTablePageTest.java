/*
 * Builds by hand one open reminder at the first dunning level for the invoice of a saved delivery
 * sale. It then checks that the reminder list in a JsonSession shows the reminder's customer,
 * level and value, and that opening it shows its page.
 */
package lish.frontend.finance;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import lish.JsonSession;
import lish.LisheaneTestSupport;
import lish.frontend.sale.SaleFixture;
import lish.model.finance.DunningLevel;
import lish.model.order.OrderRef;
import lish.model.person.Person;
import lish.model.sale.Invoice;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.EnumUtils;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

public class ReminderTablePageTest {

	/**
	 * Runs once: dev mode is switched on, then the Admin login is made under which the fixtures
	 * are stored.
	 */
	@BeforeAll
	public static void startInDevMode() {
		System.setProperty("MjDevMode", "true");
		LisheaneTestSupport.login("Admin");
	}

	@Test
	public void remindersAreListedWithCustomerValueAndDunningLevelAndOpenTheirPage() {
		Person customer = SaleFixture.customer("Beat", "Beispiel", "3011", "Bern");
		// The invoice value of this sale is asserted as 240.00 below, the 120.00 article taken
		// twice.
		Sale sale = SaleFixture.save(SaleFixture.newSale(Sale.SaleType.delivery, customer, SaleFixture.article("Krug", "120.00", 5), 2));
		Invoice invoice = Backend.read(Invoice.class, sale.invoice.id);
		Reminder reminder = new Reminder();
		reminder.init();
		// from copies the invoice data into the reminder; the count by customer at the end shows
		// the customer is among that data.
		reminder.from(invoice);
		reminder.status = Reminder.ReminderStatus.open;
		reminder.dunningLevel = DunningLevel.firstDunning;
		reminder.value = invoice.value;
		Reminder.ReminderPosition position = new Reminder.ReminderPosition();
		position.reminder = reminder;
		position.invoice = OrderRef.InvoiceRef.of(invoice);
		// The reminder value and the position's open value are both the whole invoice value, as
		// nothing is paid.
		position.valueOpen = invoice.value;
		reminder.positions.add(position);
		// The number is assigned on insert, so the stored reminder is read back to get it.
		String number = Backend.read(Reminder.class, Backend.insert(reminder)).number;

		JsonSession session = new JsonSession().login("Dev", "1234").click(Resources.getString(ReminderTablePage.class));
		// Matches a cell equal to the number; orElseThrow fails the test if the reminder is not
		// listed.
		List<String> row = session.rows().stream().filter(r -> r.contains(number)).findFirst().orElseThrow();
		assertTrue(row.contains("Beat Beispiel"), row.toString());
		assertTrue(row.contains(EnumUtils.getText(DunningLevel.firstDunning)), row.toString());
		assertTrue(row.contains("240.00"), row.toString());

		session.open(number);
		assertEquals(Resources.getString(Reminder.class) + " " + number, session.shownPage());
		assertEquals(1, Backend.count(Reminder.class, By.field(Reminder.$.customer, customer)));
	}
}
