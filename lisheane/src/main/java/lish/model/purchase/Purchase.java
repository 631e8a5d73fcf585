/*
 * Represents an order placed with a supplier. Its own status enum is mapped to the generic
 * OrderStatus through MAP_PURCHASE_STATUS, and only suppliers can be chosen as its person. It is
 * edited with a PurchaseEditor. Besides the base actions it offers a BillCreator that bases a bill
 * on the purchase. The intakes and the target stock are transient, so they are held only in
 * memory. Related orders are its intakes followed by its bills.
 */
package lish.model.purchase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.backend.order.OrderLoader;
import lish.frontend.finance.BillCreator;
import lish.frontend.purchase.PurchaseEditor;
import lish.model.article.Article;
import lish.model.order.Order;
import lish.model.order.OrderRef;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;

/**
 * Order to a supplier. The articles come in with intakes, the supplier bills with a bill.
 */
public class Purchase extends Order<Purchase, PurchasePosition> {

	public static final Purchase $ = Keys.of(Purchase.class);

	public static enum PurchaseStatus {
		draft, open, partly, closed, rejected, cancelled
	}

	@NotEmpty
	public PurchaseStatus status = PurchaseStatus.open;

	public PersonView supplier;

	@Comment("Die Rechnung des Lieferanten zu dieser Bestellung")
	public OrderRef.BillRef bill;

	/**
	 * Transient, so not stored with the purchase; the list exists only in memory.
	 */
	@Comment("Alle zu dieser Bestellung vorhandenen Wareneingänge")
	public transient List<Intake> intakes;

	/**
	 * Transient here, while Intake stores its own toStock.
	 */
	@Comment("In welches Lager die Artikel eingehen")
	public transient Stock.StockRef toStock;

	@Override
	public Purchase getKeys() {
		return $;
	}

	@Override
	public PurchasePosition getPositionKeys() {
		return PurchasePosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public OrderStatus getOrderStatus() {
		if (Keys.isKeyObject(this)) {
			// On the key object, returns a key for "orderStatus"; otherwise the purchase status is
			// translated into an OrderStatus.
			return Keys.methodOf(this, "orderStatus");
		} else {
			return OrderStatus.get(status);
		}
	}

	@Override
	public void setOrderStatus(OrderStatus status) {
		// The purchase mapping turns a generic status back into a PurchaseStatus.
		this.status = OrderStatus.set(status, OrderStatus.MAP_PURCHASE_STATUS);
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

	@Override
	public PurchaseEditor createEditor() {
		// The cast to Article tells the compiler which PurchaseEditor constructor to call with a
		// null argument.
		return new PurchaseEditor((Article) null);
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		// Offers to create a bill of type basedOnPurchase from this purchase.
		actions.add(new BillCreator(BillCreator.BillCreatorType.basedOnPurchase));
	}

	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		// Intakes are added first and bills after them, so the list keeps that order.
		relatedOrders.addAll((Collection) Backend.execute(new OrderLoader(Intake.class, this)));
		relatedOrders.addAll((Collection) Backend.execute(new OrderLoader(Bill.class, this)));
	}
}
