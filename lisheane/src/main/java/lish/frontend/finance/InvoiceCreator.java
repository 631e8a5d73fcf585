/*
 * Creates a new invoice that opens with status open and the first Discount code, if any exists.
 * The action is always enabled and has no selected order. Validation checks the person, the
 * address and that the chosen account matches the invoice currency. Saving goes through the sale
 * InvoiceCreatorTransaction, and the resulting PDF is shown afterwards. ReceiptCreator uses the
 * same flow but starts as paid with the first liquid account.
 */
package lish.frontend.finance;

import java.util.List;

import lish.frontend.order.OrderEditor;
import lish.model.finance.Account;
import lish.model.finance.Discount;
import lish.model.order.OrderBase;
import lish.model.sale.Invoice;
import lish.model.sale.Invoice.InvoiceStatus;
import lish.model.sale.InvoicePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

public class InvoiceCreator extends OrderEditor<Invoice, InvoicePosition> {

	public InvoiceCreator() {
		super(Invoice.$, InvoicePosition.$);
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public Object getSelectedOrder() {
		return null;
	}

	@Override
	protected Form<Invoice> createForm() {
		return new InvoiceForm(InvoiceStatus.open);
	}

	@Override
	protected void validateOrder(Invoice order, List<ValidationMessage> validationMessages) {
		// Person and address are required unless the invoice is paid, and any invoice with a
		// person needs an address.
		if (order.status != InvoiceStatus.paid) {
			validatePersonNotEmpty(order, validationMessages);
			validateAddressNotEmpty(order, Invoice.$.address, validationMessages);
		}
		if (order.getPerson() != null) {
			validateAddressNotEmpty(order, Invoice.$.address, validationMessages);
		}
		// An account whose currency differs from the invoice currency is rejected.
		if (order.account != null && !StringUtils.equals(order.account.currency,  order.currency)) {
			validationMessages.add(Validation.createInvalidValidationMessage(Invoice.$.account));
		}
	}

	@Override
	protected void initializeObject(Invoice invoice, boolean createNew) {
		super.initializeObject(invoice, createNew);
		invoice.status = InvoiceStatus.open;
		if (!Codes.get(Discount.class).isEmpty()) {
			invoice.discount = Codes.get(Discount.class).get(0);
		}
	}
	
	@Override
	protected Invoice save(Invoice invoice) {
		// The null second argument is passed unchanged to the sale transaction.
		return Backend.execute(new lish.frontend.sale.InvoiceCreator.InvoiceCreatorTransaction(invoice, null));
	}
	
	@Override
	protected void finished(Invoice result) {
		// The result is not passed to super.finished; the PDF of the saved invoice is shown
		// instead.
		OrderBase.OrderPdfAction.show(result);
	}
	
	/**
	 * A receipt is an invoice that starts as paid. It gets the first liquid account when one
	 * exists, so validation does not require a person or address.
	 */
	public static class ReceiptCreator extends InvoiceCreator {
		@Override
		protected void initializeObject(Invoice invoice, boolean createNew) {
			super.initializeObject(invoice, createNew);
			invoice.status = InvoiceStatus.paid;
			if (!Account.get().liquide().isEmpty()) {
				invoice.account = Account.get().liquide().get(0);
			}
		}
		
		@Override
		protected Form<Invoice> createForm() {
			return new InvoiceForm(InvoiceStatus.paid);
		}
	}
}
