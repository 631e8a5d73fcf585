package lish.frontend.order;

import java.util.List;
import java.util.function.Consumer;

import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractLookupFormElement;
import org.minimalj.frontend.form.element.LookupFormElement;
import org.minimalj.model.Rendering;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Chooses the person of an order among the active persons that match the criteria of the order
 * (customers or suppliers). The person can be searched in a dialog or typed. When the user has
 * chosen another person the given consumer is called, for example to take over the addresses.
 */
public class PersonFormElement extends LookupFormElement.LookupSearchFormElement<PersonView> implements AbstractLookupFormElement.LookupParser {

	private static final int MAX_RESULTS = 100;

	private final Criteria personCriteria;
	private final Consumer<PersonView> personChanged;

	public PersonFormElement(PersonView key, Criteria personCriteria, Consumer<PersonView> personChanged) {
		super(key, PersonView.$.number, PersonView.$.name, PersonView.$.firstName, PersonView.$.address.street, PersonView.$.address.city);
		this.personCriteria = personCriteria;
		this.personChanged = personChanged;
	}

	@Override
	public String getCaption() {
		// This is a reference comparison, so any criteria other than Person.CUSTOMER itself gets
		// the supplier caption.
		return Resources.getString(personCriteria == Person.CUSTOMER ? "Customer" : "Supplier");
	}

	@Override
	public List<PersonView> search(String text) {
		// Only active persons of the order's kind are offered. Typed text narrows them further and
		// is trimmed first. At most 100 results come back.
		Criteria criteria = Person.$.active().and(personCriteria);
		if (!StringUtils.isBlank(text)) {
			criteria = By.search(text.trim()).and(criteria);
		}
		return Backend.find(PersonView.class, criteria.limit(MAX_RESULTS));
	}

	@Override
	public Object parse(String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		List<PersonView> persons = search(text);
		// A suggestion names the person as "Name, Vorname", which no single field holds: its name is searched.
		List<PersonView> named = text.contains(", ") ? search(text.substring(0, text.lastIndexOf(", "))) : persons;
		// If no candidate renders exactly as the typed text, the first search hit is taken, or
		// null when nothing matches.
		return named.stream().filter(p -> StringUtils.equals(text, Rendering.toString(p))).findFirst() //
				.orElse(persons.isEmpty() ? null : persons.get(0));
	}

	@Override
	protected Frontend.Search<String> getSuggestionSearch() {
		return text -> StringUtils.isBlank(text) ? List.of() : search(text).stream().map(p -> Rendering.toString(p)).distinct().toList();
	}

	/**
	 * Sets a person that was created outside of this element (the caller takes care of the
	 * consequences of the change).
	 */
	public void setPerson(Person person) {
		setValue(ViewUtils.view(person, new PersonView()));
		// This calls the base notification directly and bypasses the override below, so
		// personChanged is not called here.
		super.fireChange();
	}

	@Override
	protected void fireChange() {
		super.fireChange();
		// The consumer runs after the base notification, so it sees the newly set value.
		personChanged.accept(getValue());
	}
}
