/*
 * Lists sales with the order type name first, then the inherited columns, then the invoiced and
 * paid values. NewSaleMenu, which asks for the sale type first, is its new action.
 */
package lish.frontend.sale;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.frontend.order.OrderTablePage;
import lish.model.order.OrderView;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.frontend.action.ActionGroup;

/**
 * The sales with their type and the invoiced and paid values.
 */
public class SaleTablePage extends OrderTablePage<Sale, SalePosition> {

	public SaleTablePage() {
		super(Sale.$);
	}

	@Override
	protected Collection<Object> getAdditionalColumns() {
		List<Object> columns = new ArrayList<>();
		columns.add(OrderView.$.getOrderTypeName());
		columns.addAll(super.getAdditionalColumns());
		columns.add(OrderView.$.valueInvoiced);
		columns.add(OrderView.$.valuePaid);
		return columns;
	}

	@Override
	public void addNewOrderAction(ActionGroup actions) {
		actions.add(new NewSaleMenu());
	}
}
