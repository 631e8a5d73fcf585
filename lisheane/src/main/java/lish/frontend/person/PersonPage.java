/*
 * Page of one person: a read-only PersonForm on top and below it a table of the person's orders of
 * every order type that has a class, over all years. Opening an order reads it in full and passes
 * the loaded list to its page. The edit action replaces the held person and shows this page again.
 */
package lish.frontend.person;

import java.util.ArrayList;
import java.util.List;

import lish.backend.order.OrderLoader;
import lish.model.order.OrderBase;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Rendering;

/**
 * A person with its orders of all kinds and years.
 */
public class PersonPage extends TablePage<OrderView> {

	private Person person;
	/**
	 * Kept from the last load so that action() can hand the same list to the order page; empty
	 * until load runs.
	 */
	private List<OrderView> orders = List.of();

	public PersonPage(Person person) {
		this.person = person;
	}

	public PersonPage(PersonView person) {
		// Reads the full person by the id of the view.
		this(Backend.read(Person.class, person.id));
	}

	/**
	 * The id for the route of the given list, null if the person does not belong there.
	 */
	public String getPersonId(PersonTablePage.PagePersonType pagePersonType) {
		// Tests the criteria of the list against the person in memory; for example a supplier on
		// the customers list gives null, otherwise its id as text for the route.
		return pagePersonType.accept(person) ? person.id.toString() : null;
	}

	@Override
	public String getTitle() {
		return Rendering.toString(person);
	}

	@Override
	protected FormContent getOverview() {
		Form<Person> form = new PersonForm(Form.READ_ONLY, null);
		form.setObject(person);
		return form.getContent();
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { OrderView.$.getOrderTypeName(), OrderView.$.number, OrderView.$.date, OrderView.$.status, OrderView.$.value };
	}

	@Override
	protected List<OrderView> load() {
		orders = new ArrayList<>();
		// One OrderLoader run per order type; types without a class are skipped, and year null
		// sets no year limit.
		for (OrderView.OrderType orderType : OrderView.OrderType.values()) {
			if (orderType.getClazz() != null) {
				OrderLoader.PersonOrderFilter filter = new OrderLoader.PersonOrderFilter(person);
				filter.orderType = orderType;
				filter.year = null;
				orders.addAll(Backend.execute(new OrderLoader<>(filter)));
			}
		}
		return orders;
	}

	@Override
	public void action(OrderView orderView) {
		OrderBase<?, ?> order = Backend.read(orderView.orderType.getClazz(), orderView.id);
		Frontend.show(order.createPage(orders));
	}

	@Override
	public List<Action> getTableActions() {
		return List.of(new Action("Bearbeiten") {
			@Override
			public void run() {
				// Null form type edits an existing person; the saved result replaces the held one
				// and the page is shown again so the overview shows it.
				new PersonEditor(person, null).run(result -> {
					person = result;
					Frontend.show(PersonPage.this);
				});
			}
		});
	}
}
