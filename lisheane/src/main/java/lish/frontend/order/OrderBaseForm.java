/*
 * Lays out the form for an order-like document, such as an offer, order, sale, delivery, intake,
 * invoice or bill, and builds it once, lazily, on the first request for content or properties. In
 * edit mode the base group holds a person picker, email and tariff fields that follow the chosen
 * person, and a required address. In read-only mode the fields are chosen by the concrete type of
 * the key object and a table of related orders is added. Hook methods let subclasses add
 * positions, position options and totals. A person picked or newly created goes through
 * personChanged to each address element that exists.
 */
package lish.frontend.order;

import java.util.Collection;

import lish.LisheaneAuthentication;
import lish.backend.common.NextNumberTransaction;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.frontend.person.PersonEditor;
import lish.frontend.person.PersonForm;
import org.minimalj.frontend.form.element.ActionFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LinkFormElement;
import lish.frontend.util.LisheaneForm;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.PositionBase;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.properties.Property;

public class OrderBaseForm<ORDER extends OrderBase<ORDER, POS>, POS extends PositionBase<POS, ORDER>> extends LisheaneForm<ORDER> {
	/**
	 * Key object whose fields name the form's properties; the bound value lives in order, which is
	 * set through setObject.
	 */
	protected final ORDER $;
	protected ORDER order;
	protected PersonFormElement personFormElement;
	protected OrderAddressFormElement addressFormElement, delAddressFormElement, invAddressFormElement;
	private boolean built = false;
	
	public OrderBaseForm(ORDER keys, boolean editable) {
		super(editable, 24, 20);
		$ = keys;
	}

	@Override
	public void setObject(ORDER object) {
		// Kept so NewPersonAction and the related-orders supplier read the current bound order
		// rather than the keys.
		this.order = object;
		super.setObject(object);
	}
	
	private void assertNotBuilt() {
		if (built) {
			throw new IllegalStateException("Form cannot be changed");
		}
	}

	@Override
	public Frontend.FormContent getContent() {
		// getContent and getProperties both build on first use, whichever comes first; the flag
		// stops a second build, which assertNotBuilt would reject.
		if (!built) buildForm();
		return super.getContent();
	}

	@Override
	public Collection<Property> getProperties() {
		if (!built) buildForm();
		return super.getProperties();
	}

	protected void buildForm() {
		// A second call, for example from a subclass after a getter has already built the form,
		// throws IllegalStateException.
		assertNotBuilt();
		
		buildGroupBase();
		
		// The subject group exists only in edit mode; in read-only mode the note appears on the
		// third base line instead.
		if (editable) buildGroupSubject();
		
		buildGroupPositionOptions();
		buildGroupPositions();
		buildTotals();
		
		buildRelatedOrders();
		
		// Set only after every group is built, so if a step throws, the next getter call tries to
		// build again.
		built = true;
	}

	public void buildGroupBase() {
		group("base");
		
		if (editable) {
			buildGroupBaseEditable();
		} else {
			buildGroupBaseReadOnly();
		}
	}

	protected void buildGroupBaseEditable() {
		FormElementList b = new FormElementList();
		// line
		personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), (p) -> personChanged(p));
		b.add(personFormElement, 3);
		// Only offers get a button that creates a new person through NewPersonAction.
		if ($ instanceof Offer) {
			b.add(new ActionFormElement(new NewPersonAction()));
		} else {
			b.add(personFormElement);
		}
		// Email follows the chosen person and becomes null when the person is cleared.
		addDependency($.getPerson(), (p, o) -> p != null ? p.getEmail() : null, $.email);
		if ($ instanceof Order<?, ?>) {
			final Order<?, ?> o = (Order<?, ?>) $;
			// Tariff follows the person's tariff; with no person it keeps the order's current
			// tariff.
			addDependency(o.getPerson(), (p, order) -> p != null ? p.tariff : ((Order<?, ?>) order).tariff, o.tariff);
		}
		b.add("", 4);
		// The department chooser appears only when the user has more than one department;
		// otherwise an empty cell keeps the columns aligned.
		if (LisheaneAuthentication.getDepartments().size() > 1) {
			b.add(new LisheaneCodeFormElement($.department, ComboBoxFormElement.NO_NULL_STRING));
		} else {
			b.add("");
		}
		b.add("");
		b.add($.date);
		b.add(createStatusElement());
		line(b.toArray());
		// line
		b = new FormElementList();
		b.add($.email, 3);
		b.add("");
		b.add("", 8);
		line(b.toArray());
		// line
		b = new FormElementList();
		addressFormElement = new OrderAddressFormElement($.address);
		// Form.notEmpty makes the address a required field.
		b.add(Form.notEmpty(addressFormElement));
		b.add("", 2);
		line(b.toArray());
	}

	protected Object createStatusElement() {
		return $.getOrderStatus();
	}

	public final void buildGroupBaseReadOnly() {
		FormElementList b = new FormElementList();
// line
		b = new FormElementList();
		b.add(new LinkFormElement($.getPerson(), $.getPersonCriteria()), 4);
		b.add("");

		if ($ instanceof Order<?, ?>) {
			final Order<?, ?> o = (Order<?, ?>) $;
			b.add(o.yourReference);
			b.add(o.ourReference);
		} else {
			b.add("", 2);
		}
		
		// Same department rule as in edit mode: blank unless there is more than one department.
		b.add((LisheaneAuthentication.getDepartments().size() > 1) ? $.department : "", 2);
		
		b.add($.date);
		if ($ instanceof Invoice) {
			Invoice o = (Invoice) $;
			b.add(o.dueDate);
		} else {
			b.add("");
		}
		b.add(createStatusElement());
		line(b.toArray());
// line
		b = new FormElementList();
		b.add($.email, 4);
		// Email spans 4 columns and each branch fills 8 more; for example, a Sale adds 4 blank
		// columns plus four 1-wide payment and money cells, and an Intake adds 3 + 3 + 2.
		if ($ instanceof Sale) {
			final Sale o = (Sale) $;
			b.add("", 4);
			b.add(o.paymentType, 1);
			b.add(o.paymentInDays, 1);
			b.add(money(o.valueInvoiced), 1);
			b.add(money(o.valuePaid), 1);
		} else if ($ instanceof Delivery) {
			final Delivery o = (Delivery) $;
			b.add("", 5);
			b.add("", 3);
		} else if ($ instanceof Intake) {
			final Intake o = (Intake) $;
			b.add("", 3);
			b.add(o.toStock, 3);
			b.add("", 2);
		} else if ($ instanceof AbstractInvoiceOrBill<?, ?>) {
			final AbstractInvoiceOrBill<?, ?> o = (AbstractInvoiceOrBill<?, ?>) $;
			b.add("", 5);
			b.add(money(o.value), 1);
			b.add(money(o.valuePaid), 1);
			b.add(money(o.getValueOpen()), 1);
		} else {
			b.add("", 8);
		}
		line(b.toArray());
// line
		b = new FormElementList();
		// Line widths add up to 12: 2 for the address, 4 for delivery and invoice addresses or
		// blanks, 1 blank, then 5 for stock and note or for the note alone.
		b.add(new AddressReadOnlyFormElement($.getAddressDisplay()), 2);
		if ($ instanceof Sale) {
			Sale s = (Sale) $;
			AddressReadOnlyFormElement delAddrElement = new AddressReadOnlyFormElement(s.getDeliveryAddress());
			b.add(delAddrElement, 2);
			b.add(new AddressReadOnlyFormElement(s.invAddress), 2);
		} else {
			b.add("", 4);
		}

		b.add("", 1);
		if ($ instanceof Delivery) {
			Delivery s = (Delivery) $;
			b.add(s.fromStock, 2);
			b.add(s.note, 3);
		} else {
			b.add($.note, 5);
		}
		line(b.toArray());
	}


	protected void buildGroupSubject() {
		group("subject");
		line("", "", $.note);
	}

	protected void buildGroupPositionOptions() {
	}

	protected void buildGroupPositions() {
		group("positions");
	}

	protected void buildTotals() {
	}

	protected void buildGroupFooter() {
		if ($ instanceof OrderBase.OrderWithTexts) {
			OrderBase.OrderWithTexts orderWithTexts = (OrderBase.OrderWithTexts) $;
			group("footer");
			String footer = orderWithTexts.getOrderTexts().footer;
			// Editable forms get a multi-line string element and read-only forms get plain text;
			// the trailing empty cell fills the second column.
			line(editable ? new StringFormElement(footer, StringFormElement.MULTI_LINE) : new TextFormElement(footer), "");
		}
	}
	
	protected void buildRelatedOrders() {
		// Related orders appear only in read-only mode; the supplier reads order.relatedOrders on
		// each call, so it follows the currently bound order.
		if (!editable ) {
			group("relatedOrders");
			addTitle("Belege");
			RelatedOrderTableFormFactory relatedOrderTableFormFactory = new RelatedOrderTableFormFactory(null, () -> order.relatedOrders);
			line(new TableFormElement($.getRelatedOrders(), relatedOrderTableFormFactory, false));
		}
	}

	/**
	 * Prepares a new person: the next person number from the backend, the country from settings,
	 * and a customer or supplier flag chosen by the person criteria. It then opens PersonEditor
	 * and passes the result to newPerson.
	 */
	public class NewPersonAction extends Action {
		@Override
		public void run() {
			Person person = new Person();
			person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
			person.address.country = Settings.get().country;
			if ($.getPersonCriteria() == Person.CUSTOMER) {
				person.isCustomer = true;
			} else {
				person.isSupplier = true;
			}
			// Purchases and bills default the new person to a company.
			if (($ instanceof Purchase) || ($ instanceof Bill)) {
				person.isCompany = true;
			}

			boolean addressNotEmpty = true;
			PersonForm.PersonFormType personFormType = PersonForm.PersonFormType.NEW_CUSTOMER_WITH_ADDRESS;
			if (order instanceof Sale) {
				// The address is required when settings demand it or the sale is not direct; for
				// example, a direct sale with the setting off gives NEW_CUSTOMER, with no address
				// needed.
				addressNotEmpty = Settings.get().saleCustomerAddressNotEmpty || ((Sale)order).saleType != Sale.SaleType.direct;
				personFormType = (addressNotEmpty ? PersonForm.PersonFormType.NEW_CUSTOMER_WITH_ADDRESS : PersonForm.PersonFormType.NEW_CUSTOMER);
			} else if (order instanceof Bill) {
				// A bill requires a supplier address unless it is already paid.
				addressNotEmpty = ((Bill)order).status != Invoice.InvoiceStatus.paid;
				personFormType = addressNotEmpty ? PersonForm.PersonFormType.NEW_SUPPLIER_WITH_ADDRESS : PersonForm.PersonFormType.NEW_SUPPLIER;
			}
			new PersonEditor(person, personFormType).run(OrderBaseForm.this::newPerson);
		}
	}
	
	protected void newPerson(Person p) {
		// The picker is updated first, then the address elements through personChanged.
		personFormElement.setPerson(p);
		personChanged(p);
	}

	protected void personChanged(PersonView p) {
		// ViewUtils.viewed turns the view into a full Person before it is forwarded.
		personChanged(ViewUtils.viewed(p));
	}
	
	protected void personChanged(Person p) {
		// Each element is checked for null because read-only mode creates none of them, and here
		// only addressFormElement is assigned.
		if (addressFormElement != null) addressFormElement.setPerson(p);
		if (delAddressFormElement != null) delAddressFormElement.setPerson(p);
		if (invAddressFormElement != null) invAddressFormElement.setPerson(p);
	}
}
