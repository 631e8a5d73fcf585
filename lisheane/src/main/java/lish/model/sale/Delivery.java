/*
 * Represents a shipment of articles from a sale to its customer, out of a stock. Its
 * DeliveryStatus is mapped to the generic OrderStatus through MAP_DELIVERY_STATUS, and only
 * customers can be chosen as its person. Deliveries have no editor; they are shown on the generic
 * page with a PDF action, and their related orders are the sale and the invoices. deliveryFromSale
 * builds a delivery by calling DeliveryPosition.from for every sale row. updateBundleAndParts
 * later sorts the delivery rows into the sale's row order and marks each row whose sale row is
 * directly followed by an articlePart row.
 */
package lish.model.sale;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import lish.backend.order.OrderLoader;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.order.OrderBasePage;
import lish.model.admin.User;
import lish.model.order.OrderBase;
import lish.model.order.OrderRef;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.EqualsHelper;

/**
 * Delivery of (a part of) the articles of a sale.
 */
public class Delivery extends OrderBase<Delivery, DeliveryPosition> implements Rendering {

	public static final Delivery $ = Keys.of(Delivery.class);

	public static enum DeliveryStatus {
		draft, open, processing, closed, cancelled
	}

	@NotEmpty
	public DeliveryStatus status = DeliveryStatus.open;

	@NotEmpty
	public Sale sale;

	public PersonView customer;

	@Comment("Aus welchem Lager geliefert wird")
	public Stock.StockRef fromStock;

	@Comment("Zeit der Lieferung, falls in den Einstellungen mit Zeit geliefert wird")
	public LocalTime time;

	@Comment("Wer die Lieferung ausgeführt hat")
	public User user;

	@Comment("Die Rechnung zu dieser Lieferung")
	public OrderRef.InvoiceRef invoice;

	/**
	 * The number, as the sale editor offers its deliveries to choose from.
	 */
	@Override
	public CharSequence render() {
		// Returns the number, which can be null until the delivery is saved.
		return number;
	}

	@Override
	public Delivery getKeys() {
		return $;
	}

	@Override
	public DeliveryPosition getPositionKeys() {
		return DeliveryPosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public OrderStatus getOrderStatus() {
		// On the key object, returns a key for "orderStatus"; otherwise the DeliveryStatus is
		// translated.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "orderStatus");
		} else {
			return OrderStatus.get(status);
		}
	}

	@Override
	public void setOrderStatus(OrderStatus status) {
		this.status = OrderStatus.set(status, OrderStatus.MAP_DELIVERY_STATUS);
	}

	@Override
	public PersonView getPerson() {
		return customer;
	}

	@Override
	public void setPerson(PersonView person) {
		this.customer = person;
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}

	/**
	 * Deliveries are processed from their sale (Sale.ProcessSaleDeliveryAction), they have no
	 * editor of their own.
	 */
	@Override
	public AbstractOrderEditor<Delivery, DeliveryPosition> createEditor() {
		return null;
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		// Adds an OrderPdfAction, created with a null argument, after the base actions.
		actions.add(new OrderPdfAction(null));
	}

	@Override
	public OrderBasePage<Delivery, DeliveryPosition> createPage(List<OrderView> relatedOrders) {
		return new OrderBasePage<>(this, relatedOrders);
	}

	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		// The sale is added first and invoices second, so the list keeps that order.
		relatedOrders.addAll((Collection) Backend.execute(new OrderLoader(Sale.class, this)));
		relatedOrders.addAll((Collection) Backend.execute(new OrderLoader(Invoice.class, this)));
	}

	/**
	 * A new delivery with all articles of the sale, in draft as long as the sale is in draft. Its
	 * number is drawn when it is saved.
	 */
	public static Delivery deliveryFromSale(Sale sale) {
		Delivery delivery = new Delivery();
		// from(sale) runs first, so the assignments below replace whatever it set for these
		// fields.
		delivery.from(sale);
		delivery.date = sale.date;
		delivery.sale = sale;
		// A sale in draft gives a draft delivery; a sale in any other status gives an open one.
		delivery.status = sale.status == Sale.SaleStatus.draft ? DeliveryStatus.draft : DeliveryStatus.open;
		// Values entered on sale.delivery win; a missing date or address falls back to the sale's
		// own.
		if (sale.delivery != null) { // as entered with the sale
			delivery.number = sale.delivery.number;
			delivery.fromStock = sale.delivery.fromStock;
			delivery.time = sale.delivery.time;
			delivery.date = sale.delivery.date != null ? sale.delivery.date : sale.date;
			delivery.address = sale.delivery.address != null ? sale.delivery.address : sale.address;
		}
		for (SalePosition salePosition : sale.positions) {
			// DeliveryPosition.from returns zero or one row, so text, group and total rows of the
			// sale add nothing here.
			for (DeliveryPosition deliveryPosition : DeliveryPosition.from(sale, salePosition)) {
				// Every row needs the back reference, because the delivery field is NotEmpty.
				deliveryPosition.delivery = delivery;
				delivery.positions.add(deliveryPosition);
			}
		}
		return delivery;
	}

	/**
	 * Sorts the positions like the positions of the sale and marks the positions of bundles
	 * (which are followed by the positions of their parts in the sale).
	 */
	public void updateBundleAndParts() {
		// Without a sale there is no order to sort by, so the rows stay as they are.
		if (sale == null) {
			return;
		}
		List<SalePosition> salePositions = sale.positions;
		positions.sort(Comparator.comparingInt(p -> {
			int index = indexOf(salePositions, p.salePosition);
			// Rows whose sale row is not found get MAX_VALUE and sort last; List.sort is stable,
			// so they keep their relative order. Example: sale rows [A, B, C] and delivery rows
			// [C, A] give [A, C].
			return index >= 0 ? index : Integer.MAX_VALUE;
		}));
		for (DeliveryPosition position : positions) {
			int index = indexOf(salePositions, position.salePosition);
			// Example: sale rows [X article, Y articlePart, W article]: X is marked because Y
			// follows it; W is last and is not marked.
			position.isBundle = index >= 0 && index + 1 < salePositions.size() && salePositions.get(index + 1).type == Position.PositionType.articlePart;
		}
	}

	private static int indexOf(List<SalePosition> salePositions, SalePosition salePosition) {
		for (int i = 0; i < salePositions.size(); i++) {
			// The identity check comes first; equalsById still matches a sale row that was loaded
			// separately as another instance.
			if (salePositions.get(i) == salePosition || EqualsHelper.equalsById(salePositions.get(i), salePosition)) {
				return i;
			}
		}
		return -1;
	}
}
