/*
 * Shows one order-like document as a page that can wheel through a list of order views. When the
 * next order has the same class, the page replaces the shown order in place; otherwise it opens
 * that order's own page. setOrder is the single point that swaps the order and pushes it into the
 * form and action group once they exist. The form is created lazily, and the action group is
 * created anew on every request for actions. OrderAction is a base for actions enabled by the
 * status of a selected order or order view.
 */
package lish.frontend.order;

import java.util.List;
import java.util.function.Consumer;

import lish.LisheaneRouting;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.PositionBase;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ObjectActionGroup;
import org.minimalj.frontend.editor.Result;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.Routing;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.util.resources.Resources;

public class OrderBasePage<ORDER extends OrderBase<ORDER, POS>, POS extends PositionBase<POS, ORDER>> implements Page.WheelPage, Routing.Routable {
	public static final int COLUMN_WIDTH = 33;
	private final List<OrderView> allOrders;

	protected ORDER order, $;
	protected Form<ORDER> form;
	private ObjectActionGroup<ORDER> actions;
	protected PersonFormElement customerFormElement;

	public OrderBasePage(ORDER order, List<OrderView> allOrders) {
		setOrder(order);
		// Only views whose type resolves to a class are kept, because the wheel calls getClazz on
		// each; a null list becomes empty and the wheel then does nothing.
		this.allOrders = allOrders != null ? allOrders.stream().filter(oi -> oi.orderType != null && oi.orderType.getClazz() != null).toList() : List.of();
	}

	public String getOrderId() {
		return order.id.toString();
	}

	@Override
	public String getRoute() {
		// The route is made from the lower-case simple class name and the id, for example
		// "/invoice/42". A deleted order has no id and so no route.
		return order.id != null ? "/" + $.getClass().getSimpleName().toLowerCase() + "/" + getOrderId() : null;
	}

	@Override
	public String getNavigationRoute() {
		// Uses the plural of the lower-case simple class name, for example a list route rather
		// than a single-order route.
		return "/" + LisheaneRouting.plural($.getClass().getSimpleName().toLowerCase());
	}

	public Class<?> getClazz() {
		return $.getClass();
	}

	protected void setOrder(ORDER order) {
		this.order = order;
		// $ is the key object from getKeys; its class gives the route, title and form fields.
		this.$ = order.getKeys();
		initializeObject(order);
		// form and actions stay null until the first getContent or getActions; after that every
		// setOrder rebinds them.
		if (form != null) {
			form.setObject(order);
		}
		if (actions != null) {
			actions.setObject(order);
		}
	}

	@Override
	public String getTitle() {
		return Resources.getString(this.$.getClass()) + " " + order.number;
	}

	@Override
	public Frontend.IContent getContent() {
		if (form == null) {
			form = createForm();
			form.setObject(order);
		}
		return form.getContent();
	}
	
	protected Form<ORDER> createForm() {
		return new OrderBaseForm<>($, false);
	}

	@Override
	public Integer getCurrentWheelIndex() {
		// Linear search by class and id. If nothing matches, it returns allOrders.size(), one past
		// the end; with 3 views and no match it returns 3, and wheel(-1) then moves to index 2.
		int index = 0;
		while (index < allOrders.size()) {
			OrderView oi = allOrders.get(index);
			if (oi.orderType.getClazz() == order.getClass() && oi.id.equals(order.id)) {
				break;
			}
			index++;
		}
		return index;
	}

	public Integer getMaxIndex() {
		return allOrders.size();
	}

	@Override
	public void wheel(int change) {
		int index = getCurrentWheelIndex() + change;
		// Out-of-range targets are ignored; at index 0, wheel(-1) gives -1 and nothing happens.
		if (index >= 0 && index < allOrders.size()) {
			OrderBase<?,?> newOrder = (OrderBase<?,?>) Backend.read(allOrders.get(index).orderType.getClazz(), allOrders.get(index).id);
			// With the same class the page is reused and shown again to refresh; otherwise the
			// read order builds its own page with the same list.
			if (newOrder.getClass() == this.order.getClass()) {
				setOrder((ORDER) newOrder);
				Frontend.show(this); // force reload
			} else {
				Frontend.show(newOrder.createPage(allOrders));
			}
		}
	}

	@Override
	public int getMaxWidth() {
		return 1100;
	}

	/**
	 * Helpermethode tobe overwritten for e.g. set additional values.
	 * 
	 * @param object to initialize
	 */
	protected void initializeObject(ORDER object) {
	}

	@Override
	public final List<Action> getActions() {
		// A new group on each call replaces the field, so setOrder updates the one returned last.
		actions = new ObjectActionGroup<>(order);
		order.getActions(actions);
		order.getDetailActions(actions);
		actions.setFinishedListener(this::finished);
		// An order without an id gets every action disabled.
		if (order.id == null) {
			actions.getItems().forEach(a -> a.setEnabled(false));
		}
		return actions.getItems();
	}

	/**
	 * Same-class results replace the shown order; a deleted one (without id) is shown anew, so
	 * that getActions disables its actions. Any other result reloads this order from the
	 * backend, then opens a page for the result when it is an order.
	 */
	private void finished(Object result) {
		if (result != null && result.getClass() == $.getClass()) {
			// besser aus der DB?
			setOrder((ORDER) result);
			if (order.id == null) {
				Frontend.show(this);
			}
		} else {
			// Any other result reloads the shown order from the backend by its current id before a
			// possible page for the result opens.
			setOrder((ORDER) Backend.read(order.getClass(), order.id));
			if (result instanceof Order) {
				Frontend.show(new OrderPage((Order) result, null));
			} else if (result instanceof OrderBase) {
				Frontend.show(new OrderBasePage((OrderBase) result, null));
			}
		}
	}

	/**
	 * Starts disabled; enabled state is recalculated through accept only when the selection
	 * changes.
	 */
	public static abstract class OrderAction<ORDER extends OrderBase<?, ?>> extends Action implements TablePage.ObjectAction<Object>, Result<ORDER> {
		private Object selectedObject;
		private Consumer<ORDER> finishedListener;

		public OrderAction() {
			setEnabled(false);
		}

		@Override
		public final void selectionChanged(Object selectedObject) {
			// Compared by reference, so selecting the same object again does not re-run accept.
			if (this.selectedObject != selectedObject) {
				this.selectedObject = selectedObject;
				updateEnabled(selectedObject);
			}
		}

		protected void updateEnabled(Object order) {
			if (order instanceof OrderView) {
				setEnabled(accept(((OrderView) order).status));
			} else if (order instanceof OrderBase) {
				setEnabled(accept(((OrderBase<?, ?>) order).getOrderStatus()));
			} else if (order == null) {
				setEnabled(false);
			} else {
				// Any selection that is neither a view, an order nor null throws
				// IllegalArgumentException.
				throw new IllegalArgumentException(order.toString());
			}
		}

		public abstract boolean accept(OrderStatus status);

		public ORDER getSelectedObject() {
			if (selectedObject instanceof OrderView) {
				OrderView viewOrder = (OrderView) selectedObject;
				// A view selection is read from the backend on every call; an order selection is
				// returned as is.
				return (ORDER) Backend.read(viewOrder.orderType.getClazz(), viewOrder.id);
			} else if (selectedObject instanceof OrderBase) {
				return (ORDER) selectedObject;
			} else {
				return null;
			}
		}

		public void setFinishedListener(Consumer<ORDER> finishedListener) {
			this.finishedListener = finishedListener;
		}

		public Consumer<ORDER> getFinishedListener() {
			return finishedListener;
		}
	}
}
