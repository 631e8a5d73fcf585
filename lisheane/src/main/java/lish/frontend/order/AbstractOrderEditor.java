/*
 * Base editor for order actions, working in one of two modes. In the first, it is bound once to a
 * fixed order through `from`. In the second, it follows the table selection through
 * `selectionChanged`. It starts disabled, and `from` enables it and stops selection tracking. In
 * selection mode, the class and status are read from an `OrderView` or an `OrderBase`, and the
 * subclass's `accept` decides whether the action is enabled. `getSelectedOrder` loads the full
 * order when only a view row is selected. When the editor finishes without a selection, it shows
 * the result's page.
 */
package lish.frontend.order;

import java.util.Objects;

import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.PositionBase;
import lish.report.OrderPdfGenerator;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TablePage;

public abstract class AbstractOrderEditor<ORDER extends OrderBase<ORDER, POS>, POS extends PositionBase<POS, ORDER>> extends Editor<ORDER, ORDER> implements TablePage.ObjectAction<Object> {

	/**
	 * Holds the last table selection; it is only updated while no order is bound.
	 */
	private Object selectedObject;
	/**
	 * The fixed order, set at most once through `from`.
	 */
	private OrderBase<?, ?> order;

	public AbstractOrderEditor() {
		setEnabled(false);
	}

	public AbstractOrderEditor<ORDER, POS> from(OrderBase<?, ?> order) {
		// A second call to `from` fails, so the bound order cannot be replaced.
		if (this.order != null) {
			throw new IllegalStateException();
		}
		this.order = Objects.requireNonNull(order);
		setEnabled(true);
		return this;
	}

	@SuppressWarnings("unused")
	private class PreviewOrderAction extends OrderBase.OrderPdfAction {
		public PreviewOrderAction() {
			super(null);
			selectionChanged(AbstractOrderEditor.this.getObject());
		}

		@Override
		public void run() {
			OrderBase order = getSelectedObject();
			if (order.getPerson() == null) {
				Frontend.showMessage("Bitte erst Person erfassen");
			} else if (order.positions.isEmpty()) {
				Frontend.showMessage("Bitte erst Positionen erfassen");
			} else if (Frontend.getInstance() instanceof JsonFrontend jsonFrontend) {
				jsonFrontend.showNewTab(OrderPdfGenerator.getSrc(getSelectedObject().getClass(), getSelectedObject().id));
			} else {
				super.run();
			}
		}
	}

	public final void selectionChanged(Object selection) {
		// Once an order is bound, selection changes are ignored and the enabled state stays as
		// `from` set it.
		if (order == null) {
			this.selectedObject = selection;

			Class<? extends OrderBase<?, ?>> clazz = null;
			OrderStatus status = null;
			if (selection instanceof OrderView orderView) {
				status = orderView.status;
				clazz = orderView.orderType.getClazz();
			} else if (selection instanceof OrderBase<?, ?> order) {
				status = order.getOrderStatus();
				clazz = (Class<? extends OrderBase<?, ?>>) order.getClass();
			}
			updateEnabled(selection, clazz, status);
		}
	}

	protected void updateEnabled(Object selection, Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// A null status disables the editor. This happens when the selection is neither an
		// `OrderView` nor an `OrderBase`, or is null.
		setEnabled(status != null && accept(clazz, status));
	}

	public Object getSelectedOrder() {
		if (order != null) {
			return order;
		}
		// A view row has only summary fields, so the full order is read from the backend by its
		// type and id on each call.
		if (selectedObject instanceof OrderView orderView) {
			return Backend.read(orderView.orderType.getClazz(), orderView.id);
		} else if (selectedObject instanceof OrderBase<?, ?> o) {
			return o;
		} else if (selectedObject == null) {
			return null;
		} else {
			// Any other selection type is rejected with its string form as the message.
			throw new IllegalArgumentException(selectedObject.toString());
		}
	}

	protected abstract boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status);

	@Override
	protected void finished(ORDER result) {
		super.finished(result);

		// This branch is also taken in bound mode, because `selectedObject` stays null there.
		if (selectedObject == null) {
			Page page = result.createPage(null);
			if (page != null) {
				Frontend.show(page);
				return;
			}
		}
	}

}
