/*
 * Lists invoices with the due date before, and the open value after, the columns inherited from
 * OrderTablePage. It offers two creators from the finance package as new-invoice actions.
 */
package lish.frontend.sale;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.frontend.finance.InvoiceCreator;
import lish.frontend.order.OrderTablePage;
import lish.model.order.OrderView;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.frontend.action.ActionGroup;

/**
 * The invoices with their due date and open value.
 */
public class InvoiceTablePage extends OrderTablePage<Invoice, InvoicePosition> {

	public InvoiceTablePage() {
		super(Invoice.$);
	}

	@Override
	protected Collection<Object> getAdditionalColumns() {
		List<Object> columns = new ArrayList<>();
		columns.add(OrderView.$.dueDate);
		columns.addAll(super.getAdditionalColumns());
		columns.add(OrderView.$.getValueOpen());
		return columns;
	}

	@Override
	public void addNewOrderAction(ActionGroup actions) {
		// These come from lish.frontend.finance, as imported; the InvoiceCreator of this package
		// is not used here.
		actions.add(new InvoiceCreator());
		actions.add(new InvoiceCreator.ReceiptCreator());
	}
}
