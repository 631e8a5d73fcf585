/*
 * Handles amounts of money as text with exactly two decimals, independent of the decimals the key
 * declares. Entered text is checked for sign, decimals and number of digits, and a failure gives
 * an invalid marker value rather than an exception. When shown, a value is rounded half up to two
 * places.
 */
package lish.frontend.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.StringUtils;

/**
 * Amount of money: always shown and entered with two decimals, whatever the key declares.
 */
public class MoneyFormElement extends BigDecimalFormElement {

	public static final int DECIMALS = 2;

	public MoneyFormElement(BigDecimal key, boolean editable) {
		super(key, editable);
	}

	@Override
	protected NumberFormat createFormat(Property property) {
		// There are no grouping separators, which matches the allowed characters: digits, the dot
		// and, for signed keys, the minus.
		NumberFormat format = new DecimalFormat();
		format.setMaximumFractionDigits(DECIMALS);
		format.setMinimumFractionDigits(DECIMALS);
		format.setGroupingUsed(false);
		return format;
	}

	@Override
	protected String getAllowedCharacters(Property property) {
		return signed ? "-0123456789." : "0123456789.";
	}

	@Override
	protected int getAllowedSize(Property property) {
		// The size digits, one place for a minus if signed, and one for the dot. For example, size
		// 10 signed allows 12 characters.
		return size + (signed ? 1 : 0) + 1;
	}

	@Override
	public BigDecimal parse(String text) {
		if (StringUtils.isEmpty(text)) {
			return null;
		}
		try {
			BigDecimal value = new BigDecimal(text.trim());
			BigDecimal stripped = value.stripTrailingZeros();
			// The scale is checked after stripping zeros, so "12.50" (12.5, scale 1) passes and
			// "1.234" fails. A negative value fails unless signed. The unstripped value is
			// returned.
			if (value.signum() < 0 && !signed || stripped.scale() > DECIMALS || stripped.precision() > size) {
				return InvalidValues.createInvalidBigDecimal(text);
			}
			return value;
		} catch (NumberFormatException x) {
			return InvalidValues.createInvalidBigDecimal(text);
		}
	}

	@Override
	public String render(BigDecimal value) {
		if (value == null || InvalidValues.isInvalid(value)) {
			return super.render(value);
		}
		// For example, 2.345 is shown as 2.35. Null and invalid values are rendered unchanged.
		return super.render(value.setScale(DECIMALS, RoundingMode.HALF_UP));
	}
}
