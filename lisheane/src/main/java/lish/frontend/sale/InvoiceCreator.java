/*
 * Builds a new invoice for the part of a sale not yet invoiced, then stores and books it.
 * initializeObject loads the selected sale into the sale field and fills the invoice from it. save
 * and isFinalInvoice read that field later, so initialization must run before saving. save drops
 * empty article positions and hands the invoice to InvoiceCreatorTransaction, passing the sale
 * only when this invoice completes it. The transaction saves the invoice, books it, links it to
 * the sale when one is given and updates the invoiced values.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.time.LocalDate;

import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.finance.SaleInvoiceValuesUpdateTransaction;
import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.Calculation;
import lish.frontend.order.InvoiceForm;
import lish.frontend.order.OrderEditor;
import lish.model.finance.Account;
import lish.model.finance.Discount;
import lish.model.order.OrderBase;
import lish.model.order.OrderRef;
import lish.model.order.OrderStatus;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

/**
 * Invoice for the quantities of a sale not invoiced yet: the delivered ones of a delivery sale,
 * the ordered ones of the other sales.
 */
public class InvoiceCreator extends OrderEditor<Invoice, InvoicePosition> {

	/**
	 * Set by initializeObject from the selected order and shared with save and isFinalInvoice.
	 */
	private Sale sale;

	public InvoiceCreator() {
		super(Invoice.$, InvoicePosition.$);
	}

	@Override
	protected boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// Only sales can be invoiced here, and a draft sale cannot.
		return clazz == Sale.class && (status == OrderStatus.open || status == OrderStatus.processing || status == OrderStatus.partly || status == OrderStatus.closed);
	}

	@Override
	protected Form<Invoice> createForm() {
		return new InvoiceForm(InvoiceForm.NewInvoiceType.sale);
	}

	@Override
	protected void initializeObject(Invoice invoice, boolean isNew) {
		sale = (Sale) getSelectedOrder();
		sale.loadProgress();
		invoice.from(sale);
		invoice.status = Invoice.InvoiceStatus.open;
		// A follow-up invoice keeps the discount of the invoice already linked to the sale;
		// otherwise the preset discount applies.
		invoice.discount = sale.invoice != null ? sale.invoice.discount : Discount.getPresetDiscount();
		// Positions are rebuilt from the sale on each initialization, so none from an earlier run
		// stay.
		invoice.positions.clear();
		for (SalePosition salePosition : sale.positions) {
			if (salePosition.type == Position.PositionType.articlePart) {
				continue; // the bundle carries the price
			}
			InvoicePosition position = new InvoicePosition();
			position.invoice = invoice;
			position.copy(salePosition);
			// Only article and returned-article positions get a recalculated quantity; other
			// position types are copied as they are.
			if (salePosition.type == Position.PositionType.article || salePosition.type == Position.PositionType.articleReturned) {
				position.qtyDelivered = salePosition.qtyDelivered;
				position.qtyInvoiced = salePosition.qtyInvoiced;
				// The open quantity is what is due minus what is invoiced, with null counting as
				// zero. Example: a delivery sale with 10 ordered, 6 delivered and 4 invoiced gives
				// 6 - 4 = 2; any other sale type would give 10 - 4 = 6.
				BigDecimal qty = sale.saleType == Sale.SaleType.delivery ? salePosition.qtyDelivered : salePosition.qty;
				qty = Calculation.subtract(qty != null ? qty : BigDecimal.ZERO, salePosition.qtyInvoiced != null ? salePosition.qtyInvoiced : BigDecimal.ZERO);
				// A position is left out when the result is null or zero, or when its sign differs
				// from the ordered one. Example: 3 invoiced but only 2 delivered gives -1 against
				// a positive order and is skipped. A returned article with qty -3 and nothing
				// invoiced keeps -3.
				if (qty == null || qty.signum() == 0 || qty.signum() != (salePosition.qty != null ? salePosition.qty.signum() : 0)) {
					continue;
				}
				position.qty = qty;
			}
			invoice.positions.add(position);
		}
		super.initializeObject(invoice, isNew);
		// The sale's invoice address wins over its address when it is not empty.
		invoice.address = !StringUtils.isEmpty(sale.invAddress) ? sale.invAddress : sale.address;
		// The due date starts from the date the invoice has after the superclass initialization.
		// It adds the sale's payment term, or 30 days when the sale has none.
		invoice.dueDate = invoice.date.plusDays(sale.paymentInDays != null ? sale.paymentInDays : 30);
	}

	/**
	 * Fails when no article position has a quantity other than zero. Otherwise it drops the
	 * article positions with no or zero quantity, so only invoiced ones are saved.
	 */
	@Override
	protected Invoice save(Invoice invoice) {
		if (invoice.positions.stream().noneMatch(p -> p.type == Position.PositionType.article && p.qty != null && p.qty.signum() != 0)) {
			throw new IllegalStateException("Keine Menge zu verrechnen");
		}
		invoice.positions.removeIf(p -> p.type == Position.PositionType.article && (p.qty == null || p.qty.signum() == 0));
		return Backend.execute(new InvoiceCreatorTransaction(invoice, isFinalInvoice(invoice) ? sale : null));
	}

	/**
	 * The invoice is the final one of the sale when nothing ordered remains to be invoiced after
	 * it.
	 */
	private boolean isFinalInvoice(Invoice invoice) {
		// Each article position with an ordered quantity must be covered by what was invoiced
		// before plus the matching positions here, matched by sale position id. Example: 10
		// ordered, 6 invoiced and 4 here gives 10, which is not below 10, so the invoice is final;
		// with 3 here it reaches only 9 and the method returns false. A sale with no such
		// positions counts as final.
		for (SalePosition salePosition : sale.positions) {
			if (salePosition.type == Position.PositionType.article && salePosition.qty != null) {
				BigDecimal invoiced = salePosition.qtyInvoiced != null ? salePosition.qtyInvoiced : BigDecimal.ZERO;
				for (InvoicePosition position : invoice.positions) {
					if (position.salePosition != null && salePosition.id.equals(position.salePosition.id) && position.qty != null) {
						invoiced = invoiced.add(position.qty);
					}
				}
				if (invoiced.compareTo(salePosition.qty) < 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Stores and books an invoice. Made from a sale (all ordered quantities) the invoice is paid
	 * with the account of the sale if the sale is paid at checkout. A given sale gets the invoice
	 * as its final invoice.
	 */
	public static class InvoiceCreatorTransaction implements Transaction<Invoice> {
		private static final long serialVersionUID = 1L;

		private final Invoice invoice;
		private final Sale sale;

		public InvoiceCreatorTransaction(Invoice invoice, Sale sale) {
			this.invoice = invoice;
			this.sale = sale;
		}

		/**
		 * Builds the whole invoice from the sale with invoiceOf, and links it to the sale in
		 * execute when the sale has an id.
		 */
		public InvoiceCreatorTransaction(Sale sale) {
			this(invoiceOf(sale), sale);
		}

		private static Invoice invoiceOf(Sale sale) {
			Invoice invoice = new Invoice();
			invoice.from(sale);
			invoice.date = sale.date;
			invoice.discount = sale.discount;
			invoice.address = !StringUtils.isEmpty(sale.invAddress) ? sale.invAddress : sale.address;
			Account account = sale.account != null ? sale.account.selectedValue : null;
			// The invoice is paid at once only with checkout payment and a chosen account.
			// Otherwise it stays open, due after the payment term or after 30 days.
			if (sale.paymentType == Person.PaymentType.checkout && account != null) {
				invoice.status = Invoice.InvoiceStatus.paid;
				invoice.datePaid = invoice.date;
				invoice.account = account;
			} else {
				invoice.status = Invoice.InvoiceStatus.open;
				invoice.dueDate = invoice.date.plusDays(sale.paymentInDays != null ? sale.paymentInDays : 30);
			}
			// As in initializeObject, article parts are left out; all other positions are copied
			// with their full quantities.
			for (SalePosition salePosition : sale.positions) {
				if (salePosition.type != Position.PositionType.articlePart) {
					InvoicePosition position = new InvoicePosition();
					position.invoice = invoice;
					position.copy(salePosition);
					invoice.positions.add(position);
				}
			}
			return invoice;
		}

		@Override
		public Invoice execute() {
			// The account is read before saving and set again on the saved invoice, so
			// AccountInvoiceTransaction gets it for a paid invoice. An open invoice is booked
			// without an account.
			Account account = invoice.status != Invoice.InvoiceStatus.open ? invoice.account : null;
			// An invoice without a date gets today's date before it is saved.
			if (invoice.date == null) {
				invoice.date = LocalDate.now();
			}
			Invoice saved = new SaveOrderTransaction<Invoice, InvoicePosition>(invoice).execute();
			saved.account = account;
			saved = new AccountInvoiceTransaction<>(saved).execute();
			// The sale is read again from storage, and only its invoice reference is changed
			// before the update.
			if (sale != null && sale.id != null) {
				Sale storedSale = read(Sale.class, sale.id);
				storedSale.invoice = OrderRef.InvoiceRef.of(saved);
				update(storedSale);
			}
			// Runs last, on the saved and booked invoice.
			SaleInvoiceValuesUpdateTransaction.updateForInvoice(saved);
			return saved;
		}
	}
}
