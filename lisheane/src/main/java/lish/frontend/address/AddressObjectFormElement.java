/*
 * A form element whose value is an Address, with all input work handed to an AddressInput that is
 * built with the element's listener, so any change in a field notifies the form. setValue fills
 * the fields, and getValue builds a new Address from them each time. setEnabled switches all five
 * fields between editable and read only. AddressInput stacks the names area, the street and a
 * horizontal row of country, zip and city into one component.
 */
package lish.frontend.address;

import lish.frontend.util.LisheaneFrontend;
import lish.model.address.Address;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.InputComponentListener;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.util.StringUtils;

/**
 * Edits an address object in place: names, street and a line with country, zip and city.
 */
public class AddressObjectFormElement extends AbstractFormElement<Address> implements Enable {

	/**
	 * Holds the five input fields and the combined component; it is created once, in the
	 * constructor.
	 */
	private final AddressInput input;

	public AddressObjectFormElement(Address key) {
		super(key);
		input = new AddressInput(listener());
		// Reserves four rows of form height for the stacked inputs.
		height(4);
	}

	@Override
	public IComponent getComponent() {
		return input.getComponent();
	}

	@Override
	public Address getValue() {
		// Returns a fresh object on every call, not the one given to setValue; blank fields come
		// back as null.
		return input.getAddress();
	}

	@Override
	public void setValue(Address address) {
		input.setAddress(address);
	}

	@Override
	public void setEnabled(boolean enabled) {
		input.setEditable(enabled);
	}

	/**
	 * The inputs for the fields of an address, shared by the elements that edit an address.
	 */
	public static class AddressInput {
		/**
		 * The characters allowed in the country field: upper- and lower-case ASCII letters.
		 */
		private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

		private final Input<String> names, street, country, zip, city;
		private final IComponent component;

		public AddressInput(InputComponentListener listener) {
			Frontend frontend = Frontend.getInstance();
			// The maximum length of each field is taken from the @Size of the matching Address
			// property.
			names = frontend.createAreaField(size(Address.$.names), null, listener);
			street = frontend.createTextField(size(Address.$.street), null, null, listener);
			country = frontend.createTextField(size(Address.$.country), LETTERS, null, listener);
			zip = frontend.createTextField(size(Address.$.zip), null, null, listener);
			city = frontend.createTextField(size(Address.$.city), null, null, listener);

			// Placeholder texts appear inside empty fields; only the names area gets its own CSS
			// class.
			LisheaneFrontend.setPlaceHolder(names, "Name");
			LisheaneFrontend.setPlaceHolder(street, "Strasse");
			LisheaneFrontend.setPlaceHolder(country, "Land");
			LisheaneFrontend.setPlaceHolder(zip, "PLZ");
			LisheaneFrontend.setPlaceHolder(city, "Ort");
			LisheaneFrontend.setCssClass(names, LisheaneFrontend.ADDRESS_NAMES);

			IComponent countryZipCity = frontend.createHorizontalGroup(country, zip, city);
			LisheaneFrontend.setCssClass(countryZipCity, LisheaneFrontend.COUNTRY_ZIP_CITY);
			component = frontend.createVerticalGroup(names, street, countryZipCity);
		}

		private static int size(String key) {
			return AnnotationUtil.getSize(Keys.getProperty(key));
		}

		public IComponent getComponent() {
			return component;
		}

		/**
		 * Trims each value and turns blanks into null; a country entered as " ch " becomes "CH".
		 */
		public Address getAddress() {
			Address address = new Address();
			address.names = emptyToNull(names.getValue());
			address.street = emptyToNull(street.getValue());
			address.country = emptyToNull(country.getValue());
			if (address.country != null) {
				address.country = address.country.toUpperCase();
			}
			address.zip = emptyToNull(zip.getValue());
			address.city = emptyToNull(city.getValue());
			return address;
		}

		private static String emptyToNull(String s) {
			return StringUtils.isBlank(s) ? null : s.trim();
		}

		/**
		 * A null address empties all fields.
		 */
		public void setAddress(Address address) {
			names.setValue(address != null ? address.names : null);
			street.setValue(address != null ? address.street : null);
			country.setValue(address != null ? address.country : null);
			zip.setValue(address != null ? address.zip : null);
			city.setValue(address != null ? address.city : null);
		}

		public void setEditable(boolean editable) {
			names.setEditable(editable);
			street.setEditable(editable);
			country.setEditable(editable);
			zip.setEditable(editable);
			city.setEditable(editable);
		}
	}
}
