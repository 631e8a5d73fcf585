package lish.frontend.util;

import java.math.BigDecimal;
import java.util.List;

import lish.model.common.Dbo;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Code;
import org.minimalj.util.Codes;

/**
 * Form of the application with the elements for amounts and codes that its forms share.
 */
public class LisheaneForm<T> extends Form<T> {

	public LisheaneForm() {
		super();
	}

	public LisheaneForm(int columns) {
		super(columns);
	}

	public LisheaneForm(boolean editable, int columns, int columnWidth) {
		super(editable, columns, columnWidth);
	}

	/**
	 * Read only amount with two decimals.
	 */
	public static MoneyFormElement money(BigDecimal key) {
		// False makes the element read only.
		return new MoneyFormElement(key, false);
	}

	/**
	 * Read only amount with two decimals, aligned to the right like the editable amounts.
	 */
	public static MoneyFormElement moneyRight(BigDecimal key) {
		MoneyFormElement element = money(key);
		// Right alignment is set as a CSS class on the component.
		LisheaneFrontend.setCssClass(element.getComponent(), LisheaneFrontend.TEXT_ALIGN_RIGHT);
		return element;
	}

	/**
	 * Read only number, aligned to the right and formatted as the key declares.
	 */
	public static class ReadOnlyBigDecimalTextFormElement extends TextFormElement {

		public ReadOnlyBigDecimalTextFormElement(BigDecimal key) {
			super(key);
			LisheaneFrontend.setCssClass(getComponent(), LisheaneFrontend.TEXT_ALIGN_RIGHT);
		}
	}

	/**
	 * Combo box for a code that offers only the active entries.
	 */
	public static class LisheaneCodeFormElement<C extends Code> extends ComboBoxFormElement<C> {

		public LisheaneCodeFormElement(C key, String nullText) {
			// The active codes are read once, when the element is built.
			super(key, activeCodes(key), nullText);
		}

		@SuppressWarnings("unchecked")
		private static <C extends Code> List<C> activeCodes(C key) {
			List<C> codes = (List<C>) Codes.get(key.getClass());
			// Codes that are not a Dbo are always offered, and a Dbo only while it is active.
			return codes.stream().filter(c -> !(c instanceof Dbo dbo) || dbo.isActive()).toList();
		}
	}
}
