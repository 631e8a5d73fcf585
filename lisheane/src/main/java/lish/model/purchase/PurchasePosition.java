package lish.model.purchase;

import java.util.List;

import lish.model.order.Position;
import lish.model.stock.Stock;

import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Represents one row of a supplier order, linked to its Purchase. It adds the batch (charge) id
 * the goods go into, plus a transient stock selection and a transient list of intake rows. The
 * getPosition method uses the usual key-object branch.
 */
public class PurchasePosition extends Position<PurchasePosition, Purchase> {

	public static final PurchasePosition $ = Keys.of(PurchasePosition.class);

	@NotEmpty
	public Purchase purchase;

	@Comment("Die Charge, in die die Artikel eingehen")
	public Long specificId;

	@Comment("In welches Lager die Artikel dieser Position eingehen")
	public transient Selection<Stock.StockRef> stockSelection;

	@Comment("Alle zu dieser Position vorhandenen Wareneingangspositionen")
	public transient List<IntakePosition> intakePositions;

	@Override
	public PurchasePosition getKeys() {
		return $;
	}

	@Override
	public PurchasePosition getPosition() {
		// On the key object, returns a key for "position"; on a real row, returns the row itself.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		} else {
			return this;
		}
	}

	@Override
	public Purchase getOrder() {
		return purchase;
	}

	@Override
	public void setOrder(Purchase purchase) {
		this.purchase = purchase;
	}
}
