/*
 * Represents the quantity of one sale row sent with a delivery. The article, whether serial
 * numbers are visible, and the ordered quantity all come from the linked sale row. The static from
 * method creates one delivery row per article or part row of a sale. For a part row, it multiplies
 * the part quantity by the bundle quantity. The qty text getters format quantities with the qty
 * property's formatting plus the article unit. On the key object, those getters return method keys
 * instead, so the values can be used as columns. getQtyOpenText subtracts this delivery and, when
 * loaded, qtyDelivered from the ordered quantity, and never goes below zero.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.order.Calculation;
import lish.model.order.Position;
import lish.model.order.PositionBase;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;

/**
 * The quantity of a sale position delivered with a delivery.
 */
public class DeliveryPosition extends PositionBase<DeliveryPosition, Delivery> {

	public static final DeliveryPosition $ = Keys.of(DeliveryPosition.class);

	@NotEmpty
	public Delivery delivery;

	@NotEmpty
	public SalePosition salePosition;

	/**
	 * Set by Delivery.updateBundleAndParts: the sale position is a bundle, its parts are delivered.
	 */
	public transient boolean isBundle;

	@Override
	public DeliveryPosition getKeys() {
		return $;
	}

	@Override
	public DeliveryPosition getPosition() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		} else {
			return this;
		}
	}

	@Override
	public Delivery getOrder() {
		return delivery;
	}

	@Override
	public void setOrder(Delivery delivery) {
		this.delivery = delivery;
	}

	@Override
	public Position.PositionArticle getArticle() {
		// Returns null when the sale row is missing.
		return salePosition != null ? salePosition.article : null;
	}

	@Override
	public boolean serialNumbersVisible() {
		// Returns false when there is no sale row.
		return salePosition != null && salePosition.serialNumbersVisible();
	}

	/**
	 * The delivery positions for a sale position: one for an article (with its parts the part
	 * quantity times the quantity of the bundle), none for texts, groups and totals.
	 */
	public static List<DeliveryPosition> from(Sale sale, SalePosition salePosition) {
		// Only article and articlePart rows are delivered; any other type gives an empty immutable
		// list.
		if (salePosition.type != Position.PositionType.article && salePosition.type != Position.PositionType.articlePart) {
			return List.of();
		}
		DeliveryPosition deliveryPosition = new DeliveryPosition();
		deliveryPosition.salePosition = salePosition;
		deliveryPosition.qty = salePosition.qty;
		int index = sale.positions.indexOf(salePosition);
		if (salePosition.type == Position.PositionType.articlePart) {
			int bundleIndex = index;
			// Walks back over the articlePart rows to the nearest row before them, which is taken
			// as the bundle. Example: rows [bundle qty 3, part qty 2]: the part at index 1 steps
			// back to index 0.
			while (bundleIndex > 0 && sale.positions.get(bundleIndex).type == Position.PositionType.articlePart) {
				bundleIndex--;
			}
			if (bundleIndex >= 0 && salePosition.qty != null && sale.positions.get(bundleIndex).qty != null) {
				// Continuing the example, the part is delivered as 2 × 3 = 6. If either quantity
				// is null, the part quantity is kept.
				deliveryPosition.qty = salePosition.qty.multiply(sale.positions.get(bundleIndex).qty);
			}
		} else {
			// An article row directly followed by an articlePart row is a bundle whose parts are
			// delivered.
			deliveryPosition.isBundle = index >= 0 && index + 1 < sale.positions.size() && sale.positions.get(index + 1).type == Position.PositionType.articlePart;
		}
		return List.of(deliveryPosition);
	}

	private String qtyText(BigDecimal qty) {
		StringBuilder s = new StringBuilder();
		// Uses the formatting of the qty property, then appends a space and the article unit when
		// an article with a unit exists; a null quantity leaves only the unit.
		s.append(qty != null ? Rendering.toString(qty, Keys.getProperty($.qty)) : "");
		Position.PositionArticle article = getArticle();
		if (article != null && article.articleBase != null && article.articleBase.articleUnit != null) {
			s.append(" ").append(Rendering.toString(article.articleBase.articleUnit));
		}
		return s.toString();
	}

	public String getQtyText() {
		if (Keys.isKeyObject(this)) {
			// On the key object, returns a key for the computed "qtyText" property, passing qty
			// along with it.
			return Keys.methodOf(this, "qtyText", qty);
		}
		return qtyText(qty);
	}

	public String getQtyOrderedText() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "qtyOrderedText", salePosition);
		}
		// Ordered quantity of the sale row, formatted the same way.
		return qtyText(salePosition != null ? salePosition.qty : null);
	}

	/**
	 * What remains to be delivered after this delivery (and the closed deliveries, when the
	 * progress of the sale is loaded).
	 */
	public String getQtyOpenText() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "qtyOpenText", qty, salePosition);
		}
		// Without an ordered quantity, nothing is shown.
		if (salePosition == null || salePosition.qty == null) {
			return "";
		}
		BigDecimal open = salePosition.qty;
		// Example: 10 ordered, qtyDelivered 4 and this delivery 3 gives 3 while the delivery is
		// not closed. Once it is closed, its quantity is taken as already in qtyDelivered, which
		// gives 6.
		boolean closed = delivery != null && delivery.status == Delivery.DeliveryStatus.closed;
		if (salePosition.qtyDelivered != null) {
			open = Calculation.subtract(open, salePosition.qtyDelivered);
			if (!closed) {
				open = Calculation.subtract(open, qty);
			}
		} else {
			// Progress not loaded: only this delivery is subtracted, so 10 minus 3 gives 7.
			open = Calculation.subtract(open, qty);
		}
		if (open != null && open.signum() < 0) {
			// Delivering more than was ordered shows zero open, not a negative amount.
			open = BigDecimal.ZERO;
		}
		return qtyText(open);
	}
}
