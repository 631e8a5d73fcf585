/*
 * Lightweight reference to a stored order that holds only its id and the last-update time seen
 * when the reference was made; invoice and bill refs add a few display fields filled by
 * ViewUtils.view. viewed() loads the full order on first use and caches it.
 */
package lish.model.order;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.model.finance.Discount;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.ReadEntityTransaction;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.GenericUtils;
import org.minimalj.util.resources.Resources;

public class OrderRef<ORDER extends OrderBase<?, ?>> implements View<ORDER> {

	public Integer id;
	@Size(8)
	public LocalDateTime lastUpdate;

	private transient ORDER order;
	
	/**
	 * @throws RuntimeException wenn id nicht definiert oder nicht gefunden, oder letzter Update-Zeitpunkt nicht korrekt
	 */
	@SuppressWarnings("unchecked")
	public ORDER viewed() {
		if (order == null) {
			// The concrete order class comes from the subclass's type argument, for example Sale
			// for SaleRef.
			Class<ORDER> clazz = (Class<ORDER>) GenericUtils.getGenericClass(getClass());
			order = Backend.execute(new ReadEntityTransaction<>(clazz, id), true);
			// If the stored order was updated after the time recorded here, the reference is
			// stale, and reading fails with a message naming the order type, the id and, when
			// known, the user who last changed it. An equal or older stored time passes.
			if (lastUpdate.compareTo(order.lastUpdate) < 0) {
				String login = order.lastChangeUser != null ? " von " + order.lastChangeUser.login : "";
				throw new RuntimeException(Resources.getString(clazz.getSimpleName()) + " mit id " + id + " in Zwischenzeit verändert" + login);
			}
		}
		return order;
	}

	
	public static class SaleRef extends OrderRef<Sale> implements View<Sale> {}

	
	public static class PurchaseRef extends OrderRef<Purchase> implements View<Purchase> {}

	
	public static class InvoiceRef extends OrderRef<Invoice> implements View<Invoice> {

		public String number = OrderBase.NUMBER_UNSET;

		public Invoice.InvoiceStatus status;

		public LocalDate date;

		public Discount discount;

		@Decimal(2)
		public BigDecimal value;


		/**
		 * Copies the invoice fields with matching names into a new ref; BillRef.of does the same
		 * for bills.
		 */
		public static InvoiceRef of(Invoice invoice) {
			return ViewUtils.view(invoice, new InvoiceRef());
		}

	}


	public static class BillRef extends OrderRef<Bill> implements View<Bill> {

		public String number = OrderBase.NUMBER_UNSET;

		public Invoice.InvoiceStatus status;

		public LocalDate date;

		public PersonView supplier;

		@Decimal(2)
		public BigDecimal value;


		public static BillRef of(Bill bill) {
			return ViewUtils.view(bill, new BillRef());
		}

	}

}
