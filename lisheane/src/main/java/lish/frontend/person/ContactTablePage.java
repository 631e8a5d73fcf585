/*
 * Table editor for contacts: all contacts are loaded newest date first, a new contact gets today's
 * date, and one ContactForm serves for showing and for editing. When editing, the person is chosen
 * through a person lookup that accepts every kind of person, not only customers or suppliers.
 */
package lish.frontend.person;

import java.time.LocalDate;
import java.util.List;

import lish.frontend.order.PersonFormElement;
import lish.model.person.Contact;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

/**
 * The contacts with persons (calls, emails, visits), newest first.
 */
public class ContactTablePage extends SimpleTableEditorPage<Contact> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { Contact.$.date, Contact.$.type, Contact.$.person, Contact.$.todo, Contact.$.reminder, Contact.$.tag, Contact.$.text };
	}

	@Override
	protected List<Contact> load() {
		return Backend.find(Contact.class, By.ALL.order(Contact.$.date, false));
	}

	@Override
	protected Contact createObject() {
		Contact contact = new Contact();
		contact.date = LocalDate.now();
		return contact;
	}

	@Override
	protected Form<Contact> createForm(boolean editable, boolean newObject) {
		// The editable flag is turned into readOnly here, and ContactForm turns it back into the
		// editable flag of Form.
		return new ContactForm(!editable);
	}

	public static class ContactForm extends Form<Contact> {

		public ContactForm(boolean readOnly) {
			super(!readOnly, 2);
			line(Contact.$.date, Contact.$.type);
			// Read-only shows the plain person field; editable uses the lookup.
			line(readOnly ? Contact.$.person : new ContactPersonFormElement(), Contact.$.tag);
			line(Contact.$.todo, Contact.$.reminder);
			line(Contact.$.priority, "");
			line(Contact.$.text);
		}
	}

	private static class ContactPersonFormElement extends PersonFormElement {

		public ContactPersonFormElement() {
			// With By.ALL the search finds every active person, and the change consumer does
			// nothing.
			super(Contact.$.person, By.ALL, person -> {
				// nothing else depends on the person of a contact
			});
		}

		@Override
		public String getCaption() {
			// The caption comes from the person property instead of the Customer/Supplier choice
			// of the parent class.
			return Resources.getPropertyName(getProperty());
		}
	}
}
