/*
 * Null-tolerant BigDecimal arithmetic for order amounts. Most helpers return null when an operand
 * is null or flagged by InvalidValues, so a gap carries through instead of throwing. The VAT
 * helpers build on divide100, add, divide and multiply, rounding money to two decimals with
 * HALF_UP. convertValue chains these helpers to move a value between VAT rates and between
 * VAT-included and VAT-excluded form. applyReduction and calcPositionValue compute discounted line
 * values, rounding applies the cent rounding from Settings, and distributeRounding adjusts rounded
 * parts so they add up to a given total.
 */
package lish.frontend.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import lish.model.admin.Settings;
import lish.model.order.Order;

import org.jetbrains.annotations.NotNull;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.sql.EmptyObjects;

public class Calculation {

	public final static BigDecimal HUNDRED = BigDecimal.valueOf(100);

	public static BigDecimal nullAsZero(BigDecimal bigDecimal) {
		return bigDecimal != null ? bigDecimal : BigDecimal.ZERO;
	}

	/**
	 * The result has scale 2 with HALF_UP; a zero divisor still reaches BigDecimal.divide and
	 * throws ArithmeticException.
	 */
	public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
		if (dividend != null && divisor != null && !InvalidValues.isInvalid(dividend) && !InvalidValues.isInvalid(divisor)) {
			return dividend.divide(divisor, 2, RoundingMode.HALF_UP);
		} else {
			return null;
		}
	}

	/**
	 * Keeps six decimals for rates; 0/0 returns zero instead of throwing, while any other zero
	 * divisor throws ArithmeticException.
	 */
	public static BigDecimal divideForExchangeRate(BigDecimal dividend, BigDecimal divisor) {
		if (dividend != null && divisor != null && !InvalidValues.isInvalid(dividend) && !InvalidValues.isInvalid(divisor)) {
			if (BigDecimal.ZERO.compareTo(dividend) == 0 && BigDecimal.ZERO.compareTo(divisor) == 0) {
				return BigDecimal.ZERO;
			}
			return dividend.divide(divisor, 6, RoundingMode.HALF_UP);
		} else {
			return null;
		}
	}

	public static BigDecimal multiply(BigDecimal b1, BigDecimal b2) {
		return multiply(b1, b2, RoundingMode.HALF_UP);
	}
	
	public static BigDecimal multiply(BigDecimal b1, BigDecimal b2, RoundingMode roundingMode) {
		if (b1 != null && b2 != null && !InvalidValues.isInvalid(b1) && !InvalidValues.isInvalid(b2)) {
			return b1.multiply(b2).setScale(2, roundingMode);
		} else {
			return null;
		}
	}

	/**
	 * Only shifts the decimal point, without rounding, e.g. 7.7 becomes 0.077.
	 */
	public static BigDecimal divide100(BigDecimal percent) {
		if (percent != null && !InvalidValues.isInvalid(percent)) {
			return percent.scaleByPowerOfTen(-2);
		}
		return null;
	}

	/**
	 * Unlike the other helpers, one null operand counts as absent: add(null, 5) is 5, and only two
	 * nulls give null.
	 */
	public static BigDecimal add(BigDecimal b1, BigDecimal b2) {
		if (InvalidValues.isInvalid(b1) || InvalidValues.isInvalid(b2)) {
			return null;
		}
		if (b1 == null) {
			return b2;
		}
		if (b2 == null) {
			return b1;
		}
		return b1.add(b2);
	}


	/**
	 * subtract(null, 5) gives -5 and subtract(5, null) gives 5.
	 */
	public static BigDecimal subtract(BigDecimal b1, BigDecimal b2) {
		if (InvalidValues.isInvalid(b1) || InvalidValues.isInvalid(b2)) {
			return null;
		}
		if (b1 == null) {
			return b2 != null ? b2.negate() : null;
		}
		if (b2 == null) {
			return b1;
		}
		return b1.subtract(b2);
	}

	public static BigDecimal negate(BigDecimal b1) {
		if (b1 == null || InvalidValues.isInvalid(b1)) {
			return null;
		}
		return b1.negate();
	}

	/**
	 * Example: 107.70 including 7.7 % is 107.70 / 1.077 = 100.00. A null rate makes the divisor 1,
	 * so the price is only rounded to two decimals.
	 */
	public static BigDecimal calcPriceExcl(BigDecimal priceIncl, BigDecimal vatPercent) {
		BigDecimal vatAbsolut = divide100(vatPercent);
		return divide(priceIncl, add(BigDecimal.ONE, vatAbsolut));
	}

	/**
	 * Example: 107.70 × 0.077 = 8.2929, and divided by 1.077 this gives 7.70.
	 */
	public static BigDecimal calcIncludedVat(@NotNull BigDecimal priceIncl, @NotNull BigDecimal vatPercent) {
		BigDecimal vatAbsolut = divide100(vatPercent);
		return divide(priceIncl.multiply(vatAbsolut), add(BigDecimal.ONE, vatAbsolut));
	}

	/**
	 * A null rate yields null; 100.00 at 7.7 % gives 7.70.
	 */
	public static BigDecimal calcAdditionalVat(BigDecimal priceExcl, BigDecimal vatPercent) {
		BigDecimal vatAbsolut = divide100(vatPercent);
		return multiply(priceExcl, vatAbsolut);
	}

	public static BigDecimal calcPriceIncl(BigDecimal priceExcl, BigDecimal vatPercent) {
		BigDecimal vatAbsolut = divide100(vatPercent);
		return multiply(priceExcl, add(BigDecimal.ONE, vatAbsolut));
	}

	/**
	 * Null rates count as 0 %. When the rates and inclusion match, the value comes back unrounded.
	 * Otherwise it passes through the VAT-excluded amount: 107.70 including 7.7 % becomes 100.00,
	 * then 108.10 including 8.1 %.
	 */
	public static BigDecimal convertValue(BigDecimal value, BigDecimal fromVatPercent, boolean fromVatIncluded, BigDecimal toVatPercent, boolean toVatIncluded) {
		toVatPercent = toVatPercent != null ? toVatPercent : BigDecimal.ZERO;
		fromVatPercent = fromVatPercent != null ? fromVatPercent : BigDecimal.ZERO;
		if (fromVatPercent.compareTo(toVatPercent) == 0 && fromVatIncluded == toVatIncluded) {
			return value;
		}

		BigDecimal exclVatValue;
		if (fromVatIncluded) {
			exclVatValue = calcPriceExcl(value, fromVatPercent);
		} else {
			exclVatValue = value;
		}
		if (toVatIncluded) {
			return calcPriceIncl(exclVatValue, toVatPercent);
		} else {
			return exclVatValue;
		}
	}

	public static BigDecimal calcPositionValue(BigDecimal qty, BigDecimal price, BigDecimal reductionPercent) {
		BigDecimal value = multiply(qty, price);
		return applyReduction(value, reductionPercent);
	}

	/**
	 * Empty or invalid reductions leave the value as it is. Other reductions are clamped to
	 * 0..100, so 15 on 200.00 gives 200.00 × 0.85 = 170.00, and 150 gives 0.00.
	 */
	public static BigDecimal applyReduction(BigDecimal value, BigDecimal reductionPercent) {
		if (EmptyObjects.isEmpty(reductionPercent) || InvalidValues.isInvalid(reductionPercent)) {
			return value;
		} else {
			if (reductionPercent.signum() < 0) {
				reductionPercent = BigDecimal.ZERO;
			} else if (reductionPercent.compareTo(HUNDRED) > 0) {
				reductionPercent = HUNDRED;
			}
			return Calculation.multiply(value, Calculation.subtract(BigDecimal.ONE, divide100(reductionPercent)));
		}
	}
	
	/**
	 * to5Cent rounds value/5 to cents and multiplies back, e.g. with HALF_UP 1.23 / 5 = 0.246 →
	 * 0.25 → 1.25. A null centRounding makes the switch throw NullPointerException.
	 */
	public static BigDecimal rounding(BigDecimal value, Settings.CentRounding centRounding, Settings.Rounding rounding) {
		switch (centRounding) {
		case to5Cent:
			return value.divide(BigDecimal.valueOf(5), 2, rounding.getRoundingMode()).multiply(BigDecimal.valueOf(5));
		case to10Cent:
			return value.setScale(1, rounding.getRoundingMode());
		case to100Cent:
			return value.setScale(0, rounding.getRoundingMode());
		default:
			return value.setScale(2, rounding.getRoundingMode());
		}
	}

	/**
	 * @return a list with rounded values and should make the sum equal to total.
	 */
	public static List<BigDecimal> distributeRounding(BigDecimal total, List<BigDecimal> values) {
		values = new ArrayList<>(values); // do not violate params

		BigDecimal sum = values.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
		BigDecimal diff = total.subtract(sum);
		if (diff.signum() == 0) {
			return values;
		}

		// The largest value absorbs the remainder, and on ties the first one wins. An empty list
		// with a non-zero total throws IndexOutOfBoundsException here.
		int indexMaxValue = 0;
		BigDecimal maxValue = values.get(0);
		for (int i = 1; i < values.size(); i++) {
			if (values.get(i).compareTo(maxValue) > 0) {
				indexMaxValue = i;
				maxValue = values.get(indexMaxValue);
			}
		}

		// Every other value is scaled by total/sum and rounded to cents, and each change is summed
		// in used. A zero sum with a non-zero total makes this division throw. Example: total
		// 10.00 with parts 3.33, 3.33, 3.33 gives a diff of 0.01; the later parts stay 3.33 and
		// the first becomes 3.34.
		BigDecimal factor = total.divide(sum, Order.MATH_CONTEXT);
		BigDecimal used = BigDecimal.ZERO;
		for (int i = 0; i < values.size(); i++) {
			if (i != indexMaxValue) {
				BigDecimal value = values.get(i);
				BigDecimal add = Calculation.multiply(value, factor).subtract(value);
				if (add.signum() != 0) {
					values.set(i, value.add(add));
					used = used.add(add);
				}
			}
		}
		// Adding diff minus what the others took makes the list sum to exactly total.
		values.set(indexMaxValue, values.get(indexMaxValue).add(diff.subtract(used)));

		return values;
	}

}
