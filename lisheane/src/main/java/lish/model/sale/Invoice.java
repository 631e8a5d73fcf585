/*
 * Represents an invoice to a customer inside the shared AbstractInvoiceOrBill logic. It supplies
 * the invoice booking types, the erloese and umsatzsteuer accounts, and the customer as the
 * person. Choosing a customer also takes over the customer's tariff. Invoices have no editor and
 * offer payment and cancellation. InvoiceCancelAction and its transaction serve both invoices and
 * bills: they re-read the stored object, check that it is open, reverse its bookings, and, for
 * invoices only, update the sale values.
 */
package lish.model.sale;

import java.util.ArrayList;

import lish.backend.finance.OrderStornoTransaction;
import lish.backend.finance.SaleInvoiceValuesUpdateTransaction;
import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.frontend.finance.PaymentEditor;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.order.OrderBasePage;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.Discount;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.repository.query.Criteria;
import org.minimalj.transaction.Transaction;

/**
 * Invoice to a customer, for a sale, a delivery or free positions.
 */
public class Invoice extends AbstractInvoiceOrBill<Invoice, InvoicePosition> {

	public static final Invoice $ = Keys.of(Invoice.class);

	public static enum InvoiceStatus {
		open, partly, paid, cancelled
	}

	public PersonView customer;

	public Discount discount;

	@Override
	public Invoice getKeys() {
		return $;
	}

	@Override
	public InvoicePosition getPositionKeys() {
		return InvoicePosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public PersonView getPerson() {
		return customer;
	}

	@Override
	public void setPerson(PersonView person) {
		this.customer = person;
		// A null customer leaves the previous tariff in place.
		if (customer != null) {
			tariff = customer.tariff;
		}
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}

	@Override
	public AccountTrx.AccountTrxType getAccountTrxType() {
		return AccountTrx.AccountTrxType.invoice;
	}

	@Override
	public AccountTrx.AccountTrxType getVatAccountTrxType() {
		return AccountTrx.AccountTrxType.invoiceVat;
	}

	@Override
	public AccountTrx.AccountTrxType getPaymentAccountTrxType() {
		return AccountTrx.AccountTrxType.invoicePayment;
	}

	@Override
	public Account getAccountArticles() {
		// Articles book to erloeseArtikel, services to erloeseDienstleistungen and VAT to
		// umsatzsteuer of Account.get().
		return Account.get().erloeseArtikel;
	}

	@Override
	public Account getAccountServices() {
		return Account.get().erloeseDienstleistungen;
	}

	@Override
	public Account getAccountVat() {
		return Account.get().umsatzsteuer;
	}

	/**
	 * Invoices are not edited once they are created and booked; they are paid or cancelled.
	 */
	@Override
	public AbstractOrderEditor<Invoice, InvoicePosition> createEditor() {
		return null;
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new PaymentEditor());
	}

	@Override
	public void getDetailActions(ActionGroup actions) {
		super.getDetailActions(actions);
		actions.add(new InvoiceCancelAction());
	}

	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		// The base helper searches Sale and Delivery for orders related to this invoice.
		loadRelatedOrders(relatedOrders, Sale.class, Delivery.class);
	}

	/**
	 * Cancels an open invoice or bill (nothing paid yet): its bookings are reversed.
	 */
	public static class InvoiceCancelAction extends OrderBasePage.OrderAction<AbstractInvoiceOrBill<?, ?>> {

		@Override
		public void run() {
			// Runs the cancellation on the backend and hands the reloaded invoice or bill to the
			// finished listener.
			AbstractInvoiceOrBill<?, ?> invoiceOrBill = Backend.execute(new InvoiceCancelTransaction(getSelectedObject()));
			getFinishedListener().accept(invoiceOrBill);
		}

		@Override
		public boolean accept(OrderStatus status) {
			// The action is offered only for open documents; the transaction checks the stored
			// status again.
			return status == OrderStatus.open;
		}
	}

	public static record InvoiceCancelTransaction(AbstractInvoiceOrBill<?, ?> invoiceOrBill) implements Transaction<AbstractInvoiceOrBill<?, ?>> {

		@Override
		public AbstractInvoiceOrBill<?, ?> execute() {
			// Reads the stored version by class and id instead of using the passed object, then
			// checks that its status is still open.
			AbstractInvoiceOrBill<?, ?> stored = (AbstractInvoiceOrBill<?, ?>) repository().read(invoiceOrBill.getClass(), invoiceOrBill.id);
			OrderStatus.assertStatus(stored.getClass().getSimpleName(), OrderStatus.open, stored.getOrderStatus());
			// Runs the reversal directly inside this execute, not through Backend, so both happen
			// in one call.
			new OrderStornoTransaction(stored).execute();
			// Re-read so the returned object shows the state after the reversal.
			stored = (AbstractInvoiceOrBill<?, ?>) repository().read(invoiceOrBill.getClass(), invoiceOrBill.id);
			// Only invoices update sale values; a bill is returned without this step.
			if (stored instanceof Invoice invoice) {
				SaleInvoiceValuesUpdateTransaction.updateForInvoice(invoice);
			}
			return stored;
		}
	}

}
