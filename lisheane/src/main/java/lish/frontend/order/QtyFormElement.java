/*
 * Edits the qty of each position in a list, with one decimal field per position stacked vertically
 * in a switch component that is refilled every time a new list is set. A field writes a valid
 * entry straight into its position and then reports a change of this element, while an invalid
 * entry stays in the field only. A field is enabled only while this element is enabled and the
 * order of its position is open, so setValue and setEnabled both run the same check.
 */
package lish.frontend.order;

import java.math.BigDecimal;
import java.util.List;

import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.PositionBase;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.model.properties.Properties;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.resources.Resources;

/**
 * The quantities of a position that is split over several deliveries or intakes, one field per
 * delivery or intake. The quantity of a delivery or intake that is no longer open cannot be
 * changed.
 */
public class QtyFormElement<T extends PositionBase<?, ?>> extends AbstractFormElement<List<T>> implements Enable {

	/**
	 * Looked up by name on PositionBase; it gives the caption and is the key of every qty field.
	 */
	private static final Property QTY = Properties.getProperty(PositionBase.class, "qty");

	private final SwitchComponent component = Frontend.getInstance().createSwitchComponent();
	private List<T> positions;
	/**
	 * Parallel to positions: the field at index i edits positions.get(i). It starts empty so that
	 * setEnabled before the first setValue loops over nothing.
	 */
	private BigDecimalFormElement[] qtyElements = new BigDecimalFormElement[0];
	private boolean enabled = true;

	public QtyFormElement(List<T> key) {
		super(key);
	}

	@Override
	public String getCaption() {
		return Resources.getPropertyName(QTY);
	}

	@Override
	public IComponent getComponent() {
		return component;
	}

	@Override
	public List<T> getValue() {
		return positions;
	}

	@Override
	public void setValue(List<T> positions) {
		this.positions = positions;
		// A null list gives zero fields and an empty vertical group.
		int size = positions != null ? positions.size() : 0;
		qtyElements = new BigDecimalFormElement[size];
		IComponent[] components = new IComponent[size];
		for (int i = 0; i < size; i++) {
			T position = positions.get(i);
			BigDecimalFormElement qtyElement = new BigDecimalFormElement(QTY, true);
			qtyElement.setValue(position.qty);
			// The listener captures the field and position of this pass of the loop. An invalid
			// entry is not copied, so the position keeps its last valid qty and no change is
			// fired.
			qtyElement.setChangeListener(element -> {
				BigDecimal qty = qtyElement.getValue();
				if (!InvalidValues.isInvalid(qty)) {
					position.qty = qty;
					fireChange();
				}
			});
			qtyElements[i] = qtyElement;
			components[i] = qtyElement.getComponent();
		}
		// Runs before the group is shown, so the new fields take the current enabled flag and the
		// open state of their orders.
		updateEnabled();
		component.show(Frontend.getInstance().createVerticalGroup(components));
	}

	/**
	 * A position counts as open when it has no order yet, when its order is new or a draft, or
	 * when the order status is open; a position of a delivered order therefore has a locked field.
	 */
	private static boolean isOpen(PositionBase<?, ?> position) {
		OrderBase<?, ?> order = position.getOrder();
		return order == null || order.isNewOrDraft() || order.getOrderStatus() == OrderStatus.open;
	}

	private void updateEnabled() {
		for (int i = 0; i < qtyElements.length; i++) {
			qtyElements[i].setEnabled(enabled && isOpen(positions.get(i)));
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		updateEnabled();
	}
}
