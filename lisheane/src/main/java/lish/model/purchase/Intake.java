/*
 * Records goods from a supplier entering a stock, usually as part of a Purchase. Its status enum
 * (open, avi, closed) is mapped to and from the generic OrderStatus through OrderStatus.get and
 * OrderStatus.set with MAP_INTAKE_STATUS. Intakes have no editor; they are shown on the generic
 * OrderBasePage. Only suppliers can be chosen as the person. Related orders are loaded only when a
 * purchase is linked.
 */
package lish.model.purchase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.backend.order.OrderLoader;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.order.OrderBasePage;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;

/**
 * Intake of (a part of) the articles of a purchase into a stock.
 */
public class Intake extends OrderBase<Intake, IntakePosition> {

	public static final Intake $ = Keys.of(Intake.class);

	public static enum IntakeStatus {
		open, avi, closed
	}

	@NotEmpty
	public IntakeStatus status = IntakeStatus.open;

	/**
	 * Optional; without a purchase, loadRelatedOrders adds nothing.
	 */
	public Purchase purchase;

	public PersonView supplier;

	@Comment("In welches Lager die Artikel eingehen")
	public Stock.StockRef toStock;

	@Override
	public Intake getKeys() {
		return $;
	}

	@Override
	public IntakePosition getPositionKeys() {
		return IntakePosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public OrderStatus getOrderStatus() {
		// On the key object, a method key for "orderStatus" is returned so the computed status can
		// be referenced as a property.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "orderStatus");
		} else {
			return OrderStatus.get(status);
		}
	}

	@Override
	public void setOrderStatus(OrderStatus status) {
		// Converts the generic status back into an IntakeStatus through the intake mapping.
		this.status = OrderStatus.set(status, OrderStatus.MAP_INTAKE_STATUS);
	}

	@Override
	public PersonView getPerson() {
		return supplier;
	}

	@Override
	public void setPerson(PersonView person) {
		this.supplier = person;
	}

	@Override
	public Criteria getPersonCriteria() {
		return By.field(Person.$.isSupplier, Boolean.TRUE);
	}

	/**
	 * Intakes are booked by stock transactions, they have no editor of their own.
	 */
	@Override
	public AbstractOrderEditor<Intake, IntakePosition> createEditor() {
		return null;
	}

	@Override
	public OrderBasePage<Intake, IntakePosition> createPage(List<OrderView> relatedOrders) {
		return new OrderBasePage<>(this, relatedOrders);
	}

	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		if (purchase != null) {
			// OrderLoader fetches the purchases related to this intake; the raw Collection cast
			// lets its result be added to the OrderView list.
			relatedOrders.addAll((Collection) Backend.execute(new OrderLoader(Purchase.class, this)));
		}
	}
}
