/*
 * Displays a saved order read-only through a non-editable OrderForm. The title is the sale type
 * for sales, a fixed expense label for bills without a person, and otherwise the order class name,
 * followed by the order number. initializeObject fills the derived fields the form shows, and
 * setOrder sorts positions before handing the order on.
 */
package lish.frontend.order;

import java.util.List;

import lish.model.order.Order;
import lish.model.order.OrderView;
import lish.model.order.Position;
import lish.model.purchase.Bill;
import lish.model.sale.Delivery;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

public final class OrderPage<ORDER extends Order<ORDER,POS>, POS extends Position<POS,ORDER>> extends OrderBasePage<ORDER,POS> implements Page.WheelPage {
	
	public OrderPage(ORDER order, List<OrderView> allOrders) {
		super(order, allOrders);
	}

	@Override
	public String getTitle() {
		StringBuilder s = new StringBuilder();
		if (order instanceof Sale sale) {
			s.append(Rendering.render(sale.saleType));
		} else if (order instanceof Bill bill && bill.getPerson() == null) {
			// direct bill
			s.append(Resources.getString("Expense"));
		} else {
			s.append(Resources.getString($.getClass()));
		}
		s.append(' ').append(order.number);
		return s.toString();
	}

	@Override
	protected Form<ORDER> createForm() {
		return new OrderForm<ORDER, POS>($, false);
	}
	
	@Override
	public int getMaxWidth() {
		return 1100;
	}

	@Override
	protected void initializeObject(ORDER order) {
		super.initializeObject(order);

		order.hasMoreThanOneVat = order.calcHasMoreThanOneVat();
		
		order.sendAddress = order.sendAddress(order.getPerson());

		// Deliveries are loaded only for sales that have one, and progress only for sales already
		// saved with an id.
		if (order instanceof Sale sale && sale.hasDelivery()) {
			sale.deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale));
		}
		
		if (order instanceof Sale sale && sale.id != null) {
			sale.loadProgress();
		}
	}

	@Override
	protected void setOrder(ORDER order) {
		// Sorted before the superclass receives the order so the read-only table shows positions
		// in order.
		order.sortPositions();
		super.setOrder(order);
	}

}
