/*
 * Lists the active persons of one PagePersonType sorted by name, under the route of the enum name.
 * A row opens its PersonPage. The "Neu" action draws the next person number, presets the country
 * from the settings and the customer and supplier flags from the list, runs a PersonEditor and
 * refreshes the table after saving.
 */
package lish.frontend.person;

import java.util.List;

import lish.backend.common.NextNumberTransaction;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.Routing;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.EnumUtils;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;

/**
 * The active customers, the active suppliers or the active persons that are neither.
 */
public class PersonTablePage extends TablePage<Person> implements Routing.Routable {

	public enum PagePersonType {
		/**
		 * The criteria serve both for the database query in load and for the in-memory test in
		 * accept used by PersonPage; persons means both flags false.
		 */
		customers(Person.CUSTOMER), suppliers(Person.SUPPLIER), persons(By.field(Person.$.isCustomer, false).and(By.field(Person.$.isSupplier, false)));

		private final Criteria criteria;

		private PagePersonType(Criteria criteria) {
			this.criteria = criteria;
		}

		public boolean accept(Person person) {
			return criteria.test(person);
		}
	}

	private final PagePersonType pagePersonType;

	public PersonTablePage(PagePersonType pagePersonType) {
		this.pagePersonType = pagePersonType;
	}

	@Override
	public String getTitle() {
		return EnumUtils.getText(pagePersonType);
	}

	@Override
	public String getRoute() {
		// The route is the enum name, so the suppliers list is at "/suppliers".
		return "/" + pagePersonType.name();
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { Person.$.number, Person.$.name, Person.$.firstName, Person.$.address.street, Person.$.address.getZipCity(), Person.$.phone, Person.$.email };
	}

	@Override
	protected List<Person> load() {
		// The same criteria as accept, combined with active(), so the list and getPersonId agree
		// on who belongs.
		return Backend.find(Person.class, Person.$.active().and(pagePersonType.criteria).order(Person.$.name));
	}

	@Override
	public List<Action> getTableActions() {
		return List.of(new NewPersonAction());
	}

	@Override
	public void action(Person person) {
		Frontend.show(new PersonPage(person));
	}

	private class NewPersonAction extends Action {

		public NewPersonAction() {
			super("Neu");
		}

		@Override
		public void run() {
			Person person = new Person();
			// The number is drawn through a backend transaction before the editor opens.
			person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
			person.address.country = Settings.get().country;
			person.isCustomer = pagePersonType == PagePersonType.customers;
			person.isSupplier = pagePersonType == PagePersonType.suppliers;
			// Only the persons list gets NEW_PERSON, whose form shows the customer and supplier
			// checkboxes; the address-required types are not chosen here.
			PersonForm.PersonFormType personFormType = switch (pagePersonType) {
			case customers -> PersonForm.PersonFormType.NEW_CUSTOMER;
			case suppliers -> PersonForm.PersonFormType.NEW_SUPPLIER;
			default -> PersonForm.PersonFormType.NEW_PERSON;
			};
			// After a save the table is loaded again so the new person appears.
			new PersonEditor(person, personFormType).run(result -> refresh());
		}
	}
}
