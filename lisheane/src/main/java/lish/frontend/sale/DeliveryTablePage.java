/*
 * Order table for deliveries that shows the inherited extra columns plus the login of the user of
 * each delivery.
 */
package lish.frontend.sale;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.frontend.order.OrderTablePage;
import lish.model.order.OrderView;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;

/**
 * The deliveries. They are made with their sales and delivered from there.
 */
public class DeliveryTablePage extends OrderTablePage<Delivery, DeliveryPosition> {

	public DeliveryTablePage() {
		super(Delivery.$);
	}

	@Override
	protected Collection<Object> getAdditionalColumns() {
		// Copied into a new list so the collection of the superclass stays unchanged; the login
		// column comes last.
		List<Object> columns = new ArrayList<>(super.getAdditionalColumns());
		columns.add(OrderView.$.user.login);
		return columns;
	}
}
