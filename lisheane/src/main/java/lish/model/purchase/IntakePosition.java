/*
 * Represents one row of an intake, pointing to the purchase row it takes in. The article comes
 * from that purchase row, so the intake row stores none of its own.
 */
package lish.model.purchase;

import lish.model.order.Position;
import lish.model.order.PositionBase;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

/**
 * The quantity of a purchase position taken in with an intake.
 */
public class IntakePosition extends PositionBase<IntakePosition, Intake> {

	public static final IntakePosition $ = Keys.of(IntakePosition.class);

	@NotEmpty
	public Intake intake;

	public PurchasePosition purchasePosition;

	@Override
	public IntakePosition getKeys() {
		return $;
	}

	@Override
	public IntakePosition getPosition() {
		// On the key object, returns a key for "position"; on a real row, returns the row itself.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		} else {
			return this;
		}
	}

	@Override
	public Intake getOrder() {
		return intake;
	}

	@Override
	public void setOrder(Intake intake) {
		this.intake = intake;
	}

	@Override
	public Position.PositionArticle getArticle() {
		// Returns null when no purchase position is linked, so callers must handle a missing
		// article.
		return purchasePosition != null ? purchasePosition.article : null;
	}
}
