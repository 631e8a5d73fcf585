package lish.frontend.order;

import lish.frontend.address.AddressObjectFormElement;
import lish.model.address.Address;
import lish.model.person.Person;

import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.Enable;

/**
 * Edits an address of an order, stored as line (see Address.toLine). A required address that the
 * user empties stays a line of an empty address, so the validation reports it. An optional
 * address (like a differing delivery or invoice address) becomes null when emptied.
 */
public class OrderAddressFormElement extends AbstractFormElement<String> implements Enable {

	private final AddressObjectFormElement.AddressInput input;
	private final boolean optional;
	/**
	 * Starts true for a required address and false for an optional one. It decides whether an
	 * empty address is returned as null.
	 */
	private boolean addressNotEmpty;

	public OrderAddressFormElement(String key) {
		this(key, false);
	}

	public OrderAddressFormElement(String key, boolean optional) {
		super(key);
		this.optional = optional;
		this.addressNotEmpty = !optional;
		input = new AddressObjectFormElement.AddressInput(listener());
		// Height of four lines for the address input.
		height(4);
	}

	public void setAddressNotEmpty(boolean addressNotEmpty) {
		this.addressNotEmpty = addressNotEmpty;
	}

	/**
	 * A new person of the order brings its address. An optional address is emptied, then the
	 * address of the order is used again.
	 */
	public void setPerson(Person person) {
		if (optional) {
			// An optional address is cleared even when the person is null.
			setValue(null);
		} else if (person != null) {
			setValue(person.address.toLine());
		} else {
			// A required address with no person keeps its text and fires no change.
			return;
		}
		fireChange();
	}

	@Override
	public IComponent getComponent() {
		return input.getComponent();
	}

	@Override
	public String getValue() {
		Address address = input.getAddress();
		// An empty address becomes null only when emptiness is allowed. Otherwise the line of the
		// empty address is returned, so validation sees it.
		if (address.isEmpty() && !addressNotEmpty) {
			return null;
		}
		return address.toLine();
	}

	@Override
	public void setValue(String line) {
		input.setAddress(Address.of(line));
	}

	@Override
	public void setEnabled(boolean enabled) {
		input.setEditable(enabled);
	}
}
