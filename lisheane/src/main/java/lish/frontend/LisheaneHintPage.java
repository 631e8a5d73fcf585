/*
 * Builds the HTML of a hint page by counting pending records through the backend and adding one
 * paragraph for each nonzero count. Each section appears only for a user holding its role. The
 * counts are sales that are open, processing or partly done, deliveries that are open or
 * processing, and invoices and bills matching overdue. If no paragraph results, a fixed message is
 * shown instead.
 */
package lish.frontend;

import java.time.LocalDate;

import lish.LisheaneAuthentication;
import lish.model.purchase.Bill;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.HtmlPage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.security.Subject;
import org.minimalj.util.resources.Resources;

/**
 * Start page dash with what is pending: open sales, deliveries not yet carried out and overdue
 * invoices and bills, each for the users with the role concerned.
 */
public class LisheaneHintPage extends HtmlPage {

	public LisheaneHintPage() {
		super(null);
		// The title is the resource text keyed by this class.
		title(Resources.getString(LisheaneHintPage.class));
	}

	@Override
	protected String getHtml() {
		StringBuilder html = new StringBuilder();
		if (Subject.currentHasRole(LisheaneAuthentication.ROLE_SALE)) {
			// A sale in status partly still counts as open.
			Criteria openSales = By.field(Sale.$.status, Sale.SaleStatus.open).or(By.field(Sale.$.status, Sale.SaleStatus.processing)).or(By.field(Sale.$.status, Sale.SaleStatus.partly));
			hint(html, Backend.count(Sale.class, openSales), "offener Auftrag", "offene Aufträge");
		}
		if (Subject.currentHasRole(LisheaneAuthentication.ROLE_STOCK)) {
			Criteria openDeliveries = By.field(Delivery.$.status, Delivery.DeliveryStatus.open).or(By.field(Delivery.$.status, Delivery.DeliveryStatus.processing));
			hint(html, Backend.count(Delivery.class, openDeliveries), "Lieferung noch nicht ausgeführt", "Lieferungen noch nicht ausgeführt");
		}
		if (Subject.currentHasRole(LisheaneAuthentication.ROLE_ACCOUNTING)) {
			hint(html, Backend.count(Invoice.class, overdue(Invoice.$.status, Invoice.$.dueDate)), "Rechnung überfällig", "Rechnungen überfällig");
			hint(html, Backend.count(Bill.class, overdue(Bill.$.status, Bill.$.dueDate)), "Lieferantenrechnung fällig", "Lieferantenrechnungen fällig");
		}
		// The text is empty only if no role matched or every count was zero.
		if (html.length() == 0) {
			html.append("Zurzeit gibt es keine Hinweise.");
		}
		return html.toString();
	}

	/**
	 * Not (fully) paid and due before today.
	 */
	private static Criteria overdue(Object statusKey, Object dueDateKey) {
		Criteria notPaid = By.field(statusKey, Invoice.InvoiceStatus.open).or(By.field(statusKey, Invoice.InvoiceStatus.partly));
		// The due date must be before today, so an invoice due today is not yet counted.
		return notPaid.and(By.field(dueDateKey, FieldOperator.less, LocalDate.now()));
	}

	private static void hint(StringBuilder html, long count, String singular, String plural) {
		if (count > 0) {
			// Zero adds nothing; 1 takes the singular, and 2 gives <p>2 offene Aufträge</p>.
			html.append("<p>").append(count).append(" ").append(count == 1 ? singular : plural).append("</p>");
		}
	}
}
