package lish.frontend.order;

import lish.model.order.Position;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.element.AbstractFormElement;

/**
 * Shows the position number of a position row. When editable, the number carries the actions
 * for the position (delete, move, group, add). The actions change the order themselves, so this
 * element never reports a change.
 */
public class PositionFormElement<P extends Position<?, ?>> extends AbstractFormElement<P> {

	private final Input<String> input;
	private P position;

	public PositionFormElement(P key, boolean editable, ActionGroup actions) {
		super(key);
		Input<String> text = Frontend.getInstance().createReadOnlyTextField();
		// Editable rows wrap the read-only text in a lookup that offers the actions. Otherwise
		// only the number is shown.
		input = editable ? Frontend.getInstance().createLookup(text, actions) : text;
	}

	@Override
	public IComponent getComponent() {
		return input;
	}

	@Override
	public P getValue() {
		return position;
	}

	@Override
	public void setValue(P position) {
		// getValue returns this field and never the shown text. A null position shows an empty
		// field.
		this.position = position;
		input.setValue(position != null ? position.getPositionText() : null);
	}
}
