package lish.frontend.person;

import java.util.List;

import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.CloneHelper;

/**
 * Edits a copy of the given person and saves it. The names of the address are made from the
 * salutation, title and names of the person.
 */
public class PersonEditor extends Editor.SimpleEditor<Person> {

	private final Person person;
	private final PersonForm.PersonFormType personFormType;

	/**
	 * @param personFormType null for an existing person
	 */
	public PersonEditor(Person person, PersonForm.PersonFormType personFormType) {
		this.person = person;
		this.personFormType = personFormType;
	}

	@Override
	protected Person createObject() {
		// The editor works on a clone, so the person passed in is not changed while editing.
		return CloneHelper.clone(person);
	}

	@Override
	protected Form<Person> createForm() {
		return new PersonForm(Form.EDITABLE, personFormType);
	}

	@Override
	protected void validate(Person person, List<ValidationMessage> validationMessages) {
		// Zip and city are required only for the new types with address; an existing person (null
		// type) is never checked here.
		if (personFormType != null && personFormType.addressNotEmpty) {
			Validation.validateNotEmpty(person, validationMessages, Person.$.address.zip, Person.$.address.city);
		}
	}

	@Override
	protected Person save(Person person) {
		// The address names are rebuilt on every save, so they follow changes to salutation, title
		// or names.
		person.address.setNames(person.salutation, person.title, person.firstName, person.name);
		return Backend.save(person);
	}
}
