/*
 * Models a customer offer as an order made of OfferPosition lines, with its own OfferStatus
 * translated to and from the shared OrderStatus. The static key object $ answers getKeys and
 * getStatusKey, and getOrderStatus gives a method key when called on that key object. Choosing a
 * customer also takes over the customer's tariff. The sale and replacedBy links decide which
 * related orders are loaded from the backend. The editor saves offers through a
 * SaveOrderTransaction run by the backend.
 */
package lish.model.sale;

import java.util.ArrayList;
import java.util.Collection;

import lish.backend.order.OrderLoader;
import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.OrderEditor;
import lish.frontend.sale.OfferTablePage;
import lish.model.order.Order;
import lish.model.order.OrderRef;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;

/**
 * An offer to a customer; accepted it becomes a sale (Sale.fromOffer), changed it can be replaced
 * by a new offer.
 */
public class Offer extends Order<Offer, OfferPosition> {

	/**
	 * Key object from Keys.of; getKeys, getStatusKey and getOrderStatus hand it out so that fields
	 * and the derived status can be addressed as keys.
	 */
	public static final Offer $ = Keys.of(Offer.class);

	public static enum OfferStatus {
		draft, open, accepted, rejected, replaced, cancelled
	}

	public Sale.SaleType saleType = Sale.SaleType.delivery;

	@NotEmpty
	public OfferStatus status = OfferStatus.draft;

	public PersonView customer;

	@Comment("Der Auftrag, zu dem diese Offerte angenommen wurde")
	public OrderRef.SaleRef sale;

	@Comment("Die Offerte, die diese Offerte ersetzt")
	public OfferRef replacedBy;

	@Override
	public Offer getKeys() {
		return $;
	}

	@Override
	public OfferPosition getPositionKeys() {
		return OfferPosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public OrderStatus getOrderStatus() {
		// On the key object the status comes back as a method key named orderStatus, so it can be
		// used like a field key; on a real offer the OfferStatus is mapped to the shared
		// OrderStatus.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "orderStatus");
		} else {
			return OrderStatus.get(status);
		}
	}

	@Override
	public void setOrderStatus(OrderStatus status) {
		// The shared status is turned back into an OfferStatus through the MAP_OFFER_STATUS
		// mapping.
		this.status = OrderStatus.set(status, OrderStatus.MAP_OFFER_STATUS);
	}

	@Override
	public PersonView getPerson() {
		return customer;
	}

	@Override
	public void setPerson(PersonView person) {
		this.customer = person;
		// A null customer clears the customer but leaves the current tariff as it is; any other
		// customer replaces the tariff with its own.
		if (customer != null) {
			tariff = customer.tariff;
		}
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}

	@Override
	public OrderEditor<Offer, OfferPosition> createEditor() {
		return new OrderEditor<>($, OfferPosition.$) {
			@Override
			protected Offer save(Offer offer) {
				return Backend.execute(new SaveOrderTransaction<Offer, OfferPosition>(offer));
			}
		};
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		// The inherited actions are added first, and the action that makes a sale from this offer
		// comes after them.
		actions.add(new OfferTablePage.SaleFromOfferAction());
	}

	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		// Both links are checked separately, so an offer with a sale and a replacing offer gets
		// both loads added; with neither link set the list stays unchanged.
		if (sale != null) {
			relatedOrders.addAll((Collection) Backend.execute(new OrderLoader(Sale.class, this)));
		}
		if (replacedBy != null) {
			relatedOrders.addAll((Collection) Backend.execute(new OrderLoader(Offer.class, this)));
		}
	}

	public static class OfferRef extends OrderRef<Offer> implements View<Offer> {
	}
}
