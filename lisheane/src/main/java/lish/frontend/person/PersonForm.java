package lish.frontend.person;

import lish.frontend.util.CountryFormElement;
import lish.model.person.Person;

import org.minimalj.frontend.form.Form;

/**
 * A customer or supplier. A new customer or supplier is one already; a new person (and a person
 * being edited) can be marked as customer and/or supplier.
 */
public class PersonForm extends Form<Person> {

	/**
	 * addressNotEmpty marks zip and city as required, both in this form and in the editor's
	 * validation.
	 */
	public enum PersonFormType {
		NEW_PERSON(false), NEW_CUSTOMER(false), NEW_CUSTOMER_WITH_ADDRESS(true), NEW_SUPPLIER(false), NEW_SUPPLIER_WITH_ADDRESS(true);

		public final boolean addressNotEmpty;

		private PersonFormType(boolean addressNotEmpty) {
			this.addressNotEmpty = addressNotEmpty;
		}
	}

	/**
	 * @param personFormType null for an existing person
	 */
	public PersonForm(boolean editable, PersonFormType personFormType) {
		super(editable, 2);
		// A null type, an existing person, never requires an address.
		boolean addressNotEmpty = personFormType != null && personFormType.addressNotEmpty;
		line(Person.$.number, Person.$.isCompany);
		// Only existing persons and plain new persons show the customer and supplier flags; new
		// customers and suppliers have them set by the creating page.
		if (personFormType == null || personFormType == PersonFormType.NEW_PERSON) {
			line(Person.$.isCustomer, Person.$.isSupplier);
		}
		line(Person.$.salutation, Person.$.title);
		line(Person.$.firstName, Person.$.name);
		line(Person.$.address.street, "");
		line(Form.notEmpty(Person.$.address.zip, addressNotEmpty), Form.notEmpty(Person.$.address.city, addressNotEmpty));
		// The country picker is used only when editable; read-only forms show the plain country.
		line(editable ? new CountryFormElement(Person.$.address.country) : Person.$.address.country, "");
		line(Person.$.email, Person.$.phone);
		line(Person.$.mobile, "");
		line(Person.$.note);
	}
}
