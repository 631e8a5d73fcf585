package lish.frontend.order;

import java.util.List;
import java.util.function.Supplier;

import lish.frontend.util.LisheaneForm;
import lish.model.order.OrderBase;
import lish.model.order.OrderView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ActionFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.Keys;
import org.minimalj.util.resources.Resources;

/**
 * One row per order related to the shown order (and per booking or email). The number of an
 * order is a link that opens its page; there the related orders can be wheeled through.
 */
public class RelatedOrderTableFormFactory implements TableFormElement.TableRowFormFactory<OrderView> {

	private final Page mainPage;
	private final Supplier<? extends List<OrderView>> relatedOrders;

	/**
	 * @param mainPage      the page to show the opened order as detail of, or null to show it as
	 *                      page of its own
	 * @param relatedOrders all the related orders, read when an order is opened
	 */
	public RelatedOrderTableFormFactory(Page mainPage, Supplier<? extends List<OrderView>> relatedOrders) {
		this.mainPage = mainPage;
		this.relatedOrders = relatedOrders;
	}

	@Override
	public Form<OrderView> create(OrderView orderView, int row, boolean editable) {
		Form<OrderView> form = new LisheaneForm<>(false, 5, Form.DEFAULT_COLUMN_WIDTH);
		// Only the first row keeps captions, so they read as headers for the whole table.
		form.setIgnoreCaption(row > 0);
		Object number;
		// An order can be opened only when its type maps to a class and it has an id. Otherwise
		// the number is plain text.
		if (orderView.orderType != null && orderView.orderType.getClazz() != null && orderView.id != null) {
			number = new ActionFormElement(new OpenOrderAction(orderView), Resources.getPropertyName(Keys.getProperty(OrderView.$.number)), true);
		} else {
			number = OrderView.$.number;
		}
		form.line(OrderView.$.getOrderTypeName(), number, OrderView.$.date, OrderView.$.status, LisheaneForm.moneyRight(OrderView.$.value));
		return form;
	}

	private class OpenOrderAction extends Action {
		private final OrderView orderView;

		public OpenOrderAction(OrderView orderView) {
			super(orderView.number);
			this.orderView = orderView;
		}

		@Override
		public void run() {
			// The full order is read when the link is clicked, not when the row is built.
			OrderBase<?, ?> order = Backend.read(orderView.orderType.getClazz(), orderView.id);
			// The supplier is asked at click time, so the opened page gets the list as it is then.
			Page page = order.createPage(relatedOrders.get());
			if (mainPage != null) {
				Frontend.showDetail(mainPage, page);
			} else {
				Frontend.show(page);
			}
		}
	}
}
