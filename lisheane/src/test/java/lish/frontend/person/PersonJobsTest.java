/*
 * Tests the person pages with the JSON frontend as an admin user: lists split by customer,
 * supplier and plain person, saving and validation in the person editor, routes, the orders listed
 * on a person page, and the contact list. The class setup installs the frontend and its session
 * once before any form is built. Persons are made by create(), which sets the number and role
 * flags the way the list's new action does and then saves through PersonEditor. The backend keeps
 * persons made by other tests, so list checks are narrowed to this test's own ids.
 */
package lish.frontend.person;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.backend.common.NextNumberTransaction;
import lish.frontend.person.PersonTablePage.PagePersonType;
import lish.frontend.sale.SaleCreator;
import lish.model.common.Numbering;
import lish.model.order.OrderView;
import lish.model.person.Contact;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Sale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonPageManager;
import org.minimalj.frontend.page.Routing;
import org.minimalj.model.validation.ValidationMessage;

public class PersonJobsTest {

	@BeforeAll
	public static void login() {
		LisheaneTestSupport.login("Admin");
		Frontend.setInstance(new JsonFrontend());
		JsonFrontend.setSession(new JsonPageManager());
		JsonFrontend.setUseInputTypes(false);
	}

	@Test
	public void customerAndSupplierShowInTheirListOnly() {
		Person customer = create(PagePersonType.customers, PersonForm.PersonFormType.NEW_CUSTOMER, "Muster");
		Person supplier = create(PagePersonType.suppliers, PersonForm.PersonFormType.NEW_SUPPLIER, "Schuhfabrik Huber AG");
		Person other = create(PagePersonType.persons, PersonForm.PersonFormType.NEW_PERSON, "Keller");
		// "Beides" starts as a plain person and is then flagged as both customer and supplier.
		Person both = create(PagePersonType.persons, PersonForm.PersonFormType.NEW_PERSON, "Beides");
		both.isCustomer = both.isSupplier = true;
		Backend.update(both);

		// The lists can hold persons from other tests, so only these four ids are compared.
		List<Integer> mine = List.of(customer.id, supplier.id, other.id, both.id);
		assertEquals(List.of(both.id, customer.id), ids(PagePersonType.customers, mine));
		assertEquals(List.of(both.id, supplier.id), ids(PagePersonType.suppliers, mine));
		// "Beides" is missing here: the persons list leaves out anyone flagged as customer or
		// supplier.
		assertEquals(List.of(other.id), ids(PagePersonType.persons, mine));

		// edited from the person page: the same row changes, the address names follow the person
		PersonEditor editor = new PersonEditor(customer, null);
		Person edited = editor.createObject();
		edited.firstName = "Anna";
		edited.phone = "044 123 45 67";
		editor.save(edited);
		Person read = Backend.read(Person.class, customer.id);
		assertEquals("044 123 45 67", read.phone);
		// Setting the first name also changes the address names, "Anna" plus the existing
		// "Muster".
		assertEquals("Anna Muster", read.address.names);
		// The edit changes the existing row: the same ids come back in the same order.
		assertEquals(List.of(both.id, customer.id), ids(PagePersonType.customers, mine));
	}

	@Test
	public void requiredFieldLeftEmptyIsRefusedWithMessage() {
		// With no name given, exactly one message is expected, on the property "name".
		List<ValidationMessage> messages = validate(PersonForm.PersonFormType.NEW_CUSTOMER, null);
		assertEquals(1, messages.size());
		assertEquals("name", messages.get(0).getProperty().getPath());
		assertFalse(messages.get(0).getFormattedText().isBlank());

		// a customer made from an order needs the address
		messages = validate(PersonForm.PersonFormType.NEW_CUSTOMER_WITH_ADDRESS, "Muster");
		// Here a name is given, so the only messages left are for zip and city, in that order.
		assertEquals(List.of("address.zip", "address.city"), messages.stream().map(m -> m.getProperty().getPath()).toList());
	}

	@Test
	public void routesOpenTheRightListAndPersonPage() {
		for (PagePersonType type : PagePersonType.values()) {
			// For each page type, the route "/" + its name must lead to a list page that reports
			// the same route.
			PersonTablePage page = (PersonTablePage) Routing.createPageSafe("/" + type.name());
			assertEquals("/" + type.name(), page.getRoute());
		}
		Person customer = create(PagePersonType.customers, PersonForm.PersonFormType.NEW_CUSTOMER, "Routenkunde");
		Person supplier = create(PagePersonType.suppliers, PersonForm.PersonFormType.NEW_SUPPLIER, "Routenlieferant");
		Person other = create(PagePersonType.persons, PersonForm.PersonFormType.NEW_PERSON, "Routenperson");
		// The path prefix depends on the role: customer, supplier, or person when the person has
		// neither flag.
		assertEquals("/customer/" + customer.id, Routing.getRouteSafe(new PersonPage(customer)));
		assertEquals("/supplier/" + supplier.id, Routing.getRouteSafe(new PersonPage(supplier)));
		assertEquals("/person/" + other.id, Routing.getRouteSafe(new PersonPage(other)));
		assertEquals("Routenkunde", ((PersonPage) Routing.createPageSafe("/customer/" + customer.id)).getTitle());
	}

	@Test
	public void personPageListsTheOrdersOfThePerson() {
		Person customer = create(PagePersonType.customers, PersonForm.PersonFormType.NEW_CUSTOMER, "Bestellerin");
		// The sale is filled in by hand and passed to the same creator transaction the sale editor
		// uses. Its number is then compared with the page's order list.
		Sale sale = new Sale();
		sale.init();
		sale.status = Sale.SaleStatus.open;
		sale.saleType = Sale.SaleType.service;
		sale.paymentType = null;
		sale.customer = Backend.read(PersonView.class, customer.id);
		sale.address = customer.name;
		Backend.execute(new SaleCreator.SaleCreatorTransaction(sale));

		PersonPage page = new PersonPage(customer);
		List<OrderView> orders = page.load();
		assertEquals(List.of(sale.number), orders.stream().map(o -> o.number).toList());
		assertEquals(OrderView.OrderType.Sale, orders.get(0).orderType);
		assertNotNull(page.getOverview());
	}

	@Test
	public void contactsAreListedNewestFirst() {
		Person person = create(PagePersonType.customers, PersonForm.PersonFormType.NEW_CUSTOMER, "Kontaktperson");
		ContactTablePage page = new ContactTablePage();
		Contact older = page.createObject();
		// Ten days back, so the contact made today has to come first.
		older.date = LocalDate.now().minusDays(10);
		older.type = Contact.ContactType.email;
		older.text = "Offerte geschickt";
		Backend.save(older);

		// new contact as the desktop tool bar makes it: its form, then saved
		Contact contact = page.createObject();
		// The page creates new contacts with today's date.
		assertEquals(LocalDate.now(), contact.date);
		Form<Contact> form = new ContactTablePage.ContactForm(false);
		form.setChangeListener(f -> { });
		form.setObject(contact);
		contact.type = Contact.ContactType.call;
		contact.person = Backend.read(PersonView.class, person.id);
		contact.text = "Nachgefragt wegen Tanzschuhen";
		// No validation messages are expected, so the contact can be saved as the editor would.
		assertTrue(Validator.validate(contact).isEmpty());
		Backend.save(contact);

		List<Contact> contacts = page.load();
		assertEquals(List.of("Nachgefragt wegen Tanzschuhen", "Offerte geschickt"), contacts.stream().map(c -> c.text).toList());
		assertEquals(person.id, contacts.get(0).person.id);
	}

	private static Person create(PagePersonType pagePersonType, PersonForm.PersonFormType formType, String name) {
		// as the list's new action prepares the person
		Person person = new Person();
		// Takes the next number from the person numbering sequence, as the new action does.
		person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		// A plain person gets both flags false.
		person.isCustomer = pagePersonType == PagePersonType.customers;
		person.isSupplier = pagePersonType == PagePersonType.suppliers;
		PersonEditor editor = new PersonEditor(person, formType);
		Person edited = editor.createObject();
		edited.name = name;
		return editor.save(edited);
	}

	private static List<Integer> ids(PagePersonType pagePersonType, List<Integer> among) {
		// Keeps only the given ids, in the order the page loads them.
		return new PersonTablePage(pagePersonType).load().stream().map(p -> p.id).filter(among::contains).toList();
	}

	/**
	 * The messages the editor shows and that keep its save action disabled.
	 */
	private static List<ValidationMessage> validate(PersonForm.PersonFormType formType, String name) {
		Person person = new Person();
		// A number and the customer flag are filled in, so the fields under test are the ones that
		// decide which messages appear.
		person.number = "1";
		person.isCustomer = true;
		person.name = name;
		PersonEditor editor = new PersonEditor(person, formType);
		Person edited = editor.createObject();
		// Field validation comes first, then the editor's own checks are added to the same list.
		List<ValidationMessage> messages = new ArrayList<>(Validator.validate(edited));
		editor.validate(edited, messages);
		Form<Person> form = editor.createForm();
		form.setChangeListener(f -> { });
		form.setObject(edited);
		// The form must report an indication exactly when there is at least one message.
		assertEquals(!messages.isEmpty(), form.indicate(messages));
		return messages;
	}
}
