/*
 * Represents one row of a supplier bill, linked to its Bill. It stores the row's calculated value
 * with the row, and it adds a check that article rows have a quantity and a display price. The
 * getPosition method returns a method key when called on the key object, and the row itself
 * otherwise.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.util.List;

import lish.model.order.Position;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class BillPosition extends Position<BillPosition, Bill> {

	public static final BillPosition $ = Keys.of(BillPosition.class);

	@NotEmpty
	public Bill bill;

	@Decimal(2) @NotEmpty(zeroAllowed=true)
	@Comment("Der berechnete Wert der Position, beim Speichern festgehalten, damit Preisänderungen vergangene Rechnungen nicht ändern")
	public BigDecimal value = BigDecimal.ZERO;

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = super.validate();
		// An article row needs quantity and price, its value is calculated from them.
		if (type == PositionType.article) {
			// $.getDisplayPrice() passes a method key in place of a field key, so the computed
			// price is checked like a property.
			Validation.validateNotEmpty(this, messages, $.qty, $.getDisplayPrice());
		}
		return messages;
	}

	@Override
	public BillPosition getKeys() {
		return $;
	}

	@Override
	public BillPosition getPosition() {
		// On the $ key object, Keys.methodOf returns a key for the "position" property; on a real
		// row the row itself is returned.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		} else {
			return this;
		}
	}

	@Override
	public Bill getOrder() {
		return bill;
	}

	@Override
	public void setOrder(Bill bill) {
		this.bill = bill;
	}
}
