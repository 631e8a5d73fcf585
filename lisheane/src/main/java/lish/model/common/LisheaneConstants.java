package lish.model.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats of amounts and VAT rates in printed texts, independent of the locale: a point as
 * decimal separator and no grouping, as the money fields show them.
 */
public class LisheaneConstants {

	private LisheaneConstants() {
		// only static members
	}

	/**
	 * A VAT rate with one or two decimals, e.g. "7.7", "8.0" or "2.55". Empty for null.
	 */
	public static String vatFormat(BigDecimal vatPercent) {
		if (vatPercent == null) {
			return "";
		}
		// Rounds half up to two decimals first, so 2.555 gives 2.56 and 7.70 gives 7.7.
		BigDecimal value = vatPercent.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
		// Whole rates keep one decimal: 8 gives 8.0, and 10, stripped to 1E+1 with scale -1, gives
		// 10.0.
		if (value.scale() < 1) {
			value = value.setScale(1);
		}
		return value.toPlainString();
	}

	/**
	 * An amount with two decimals, e.g. "1234.50". Empty for null.
	 */
	public static String moneyFormat(BigDecimal amount) {
		if (amount == null) {
			return "";
		}
		return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}
