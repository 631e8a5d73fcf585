/*
 * VerificationMarginTaxation holds a turnover line and a margin line, each a TurnoverTaxRate, plus
 * its key object.
 */
package lish.model.finance.vatdeclaration;

import org.minimalj.model.Keys;

public class VerificationMarginTaxation {

	public static VerificationMarginTaxation $ = Keys.of(VerificationMarginTaxation.class);

	public TurnoverTaxRate turnoverAndTaxRate;
	public TurnoverTaxRate marginAndTaxRate;
}
