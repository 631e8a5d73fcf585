/*
 * VerificationDeemedInputTaxDeduction holds two TurnoverTaxRate lines, one for turnover and one
 * for margin, together with its key object.
 */
package lish.model.finance.vatdeclaration;

import org.minimalj.model.Keys;

public class VerificationDeemedInputTaxDeduction {

	public static VerificationDeemedInputTaxDeduction $ = Keys.of(VerificationDeemedInputTaxDeduction.class);

	public TurnoverTaxRate turnoverAndTaxRate;
	public TurnoverTaxRate marginAndTaxRate;

}
