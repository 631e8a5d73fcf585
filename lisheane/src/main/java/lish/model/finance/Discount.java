package lish.model.finance;

import lish.model.common.Code;
import lish.model.common.Dbo;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;

/**
 * Payment terms of an invoice (for example cash discount); the text is printed below the total.
 */
public class Discount extends Code {

	public static final Discount $ = Keys.of(Discount.class);

	public Integer id;

	@Size(255)
	public String text;

	/**
	 * The text shown next to the selection, which has its own caption.
	 */
	public String getTextWithoutCaption() {
		// A key object gets a method key that depends on text, so views treat this value as
		// changing with text.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "textWithoutCaption", $.text);
		return text;
	}

	/**
	 * The first active discount, preset for new sales; null when there is none.
	 */
	public static Discount getPresetDiscount() {
		// Inactive discounts are skipped; among the active ones, the first in the order Codes.get
		// returns wins.
		return Codes.get(Discount.class).stream().filter(Dbo::isActive).findFirst().orElse(null);
	}

	/**
	 * Creates the preset payment terms of a new tenant, unless discounts exist already.
	 */
	public static class CreatePresetDiscountTransaction implements Transaction<Void> {
		private static final long serialVersionUID = 1L;

		@Override
		public Void execute() {
			// Any existing discount, active or not, stops the preset, so running this twice adds
			// only one.
			if (count(Discount.class, By.ALL) == 0) {
				Discount discount = new Discount();
				discount.name = "30 Tage netto";
				discount.text = "Zahlbar innert 30 Tagen netto";
				insert(discount);
			}
			return null;
		}
	}
}
