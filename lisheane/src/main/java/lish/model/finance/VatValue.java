package lish.model.finance;

import java.math.BigDecimal;
import java.util.List;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.Codes;

/**
 * The percent of a VAT category from a year on; it holds until a later year of the same category
 * begins.
 */
public class VatValue implements Code, Rendering {

	public static final VatValue $ = Keys.of(VatValue.class);

	public Integer id;

	@NotEmpty
	public Vat vat;

	@NotEmpty
	public Integer year;

	@NotEmpty(zeroAllowed = true)
	@Decimal(value = 2, minDecimals = 1)
	public BigDecimal percent;

	@Override
	public CharSequence render() {
		// Null when no percent is set; otherwise the formatted percent with a trailing " %", e.g.
		// "8.1 %".
		return percent != null ? Rendering.render(percent, Keys.getProperty($.percent)) + " %" : null;
	}

	/**
	 * A percent given on the object under key must be zero or one of the percents of the VatValue
	 * codes; an empty percent is not checked here.
	 */
	public static void validateVatPercent(Object object, Object key, List<ValidationMessage> validationMessages) {
		Property property = Keys.getProperty(key);
		BigDecimal vatPercent = (BigDecimal) property.getValue(object);
		// Zero is always accepted, even when no VatValue code has a zero percent.
		if (vatPercent == null || InvalidValues.isInvalid(vatPercent) || vatPercent.signum() == 0) {
			return;
		}
		// A percent of any category and any year is accepted; compareTo ignores scale, so 8.10
		// matches 8.1.
		if (Codes.get(VatValue.class).stream().noneMatch(v -> v.percent != null && v.percent.compareTo(vatPercent) == 0)) {
			validationMessages.add(Validation.createInvalidValidationMessage(key));
		}
	}
}
