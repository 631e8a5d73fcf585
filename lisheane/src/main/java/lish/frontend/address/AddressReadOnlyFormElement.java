package lish.frontend.address;

import lish.model.address.Address;

import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TextFormElement;

/**
 * Shows an address stored as line (see Address.toLine) the way it is printed, one part per line.
 */
public class AddressReadOnlyFormElement extends TextFormElement {

	public AddressReadOnlyFormElement(String key) {
		super(key, StringFormElement.MULTI_LINE);
	}

	@Override
	public void setValue(Object line) {
		// The value must be a String holding an address line. It is parsed back into an Address
		// and rendered, and null shows an empty field.
		textField.setValue(line != null ? Address.of((String) line).render().toString() : null);
	}
}
