/*
 * Models one offer row, tied to its Offer through the generic order accessors of Position, with a
 * VAT value and an optional flag per row.
 */
package lish.model.sale;

import java.math.BigDecimal;

import lish.model.order.Position;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

public class OfferPosition extends Position<OfferPosition, Offer> {

	public static final OfferPosition $ = Keys.of(OfferPosition.class);

	@NotEmpty
	public Offer offer;
	public BigDecimal vatValue;

	public Boolean optional = false;

	@Override
	public OfferPosition getKeys() {
		return $;
	}

	@Override
	public OfferPosition getPosition() {
		// The key object yields a method key, a real row yields itself.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		} else {
			return this;
		}
	}

	@Override
	public Offer getOrder() {
		return offer;
	}

	@Override
	public void setOrder(Offer offer) {
		this.offer = offer;
	}

}
