/*
 * Shows the person of an order as a read-only link that opens that person's page. setValue stores
 * the value and swaps the switch component's content, and getValue returns the stored value.
 */
package lish.frontend.util;

import lish.frontend.person.PersonPage;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.model.Rendering;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.resources.Resources;

/**
 * Read only person of an order, shown as a link to the page of the person. The criteria of the
 * order tells whether the person is the customer or the supplier.
 */
public class LinkFormElement extends AbstractFormElement<PersonView> {

	/**
	 * One switch component is kept for the element's whole life, and setValue only changes what it
	 * shows.
	 */
	private final SwitchComponent component = Frontend.getInstance().createSwitchComponent();
	private final Criteria personCriteria;
	private PersonView person;

	public LinkFormElement(PersonView key, Criteria personCriteria) {
		super(key);
		this.personCriteria = personCriteria;
	}

	@Override
	public String getCaption() {
		// The comparison is by identity, so only the Person.CUSTOMER object itself gives
		// "Customer". Any other criteria, including null, gives "Supplier".
		return Resources.getString(personCriteria == Person.CUSTOMER ? "Customer" : "Supplier");
	}

	@Override
	public IComponent getComponent() {
		return component;
	}

	@Override
	public PersonView getValue() {
		return person;
	}

	@Override
	public void setValue(PersonView person) {
		this.person = person;
		// A null person empties the component instead of showing an empty link.
		component.show(person != null ? Frontend.getInstance().createText(new PersonLinkAction(person)) : null);
	}

	private static class PersonLinkAction extends Action {
		private final PersonView person;

		public PersonLinkAction(PersonView person) {
			// The link text is the person's rendering.
			super(Rendering.toString(person));
			this.person = person;
		}

		@Override
		public void run() {
			Frontend.show(new PersonPage(person));
		}
	}
}
