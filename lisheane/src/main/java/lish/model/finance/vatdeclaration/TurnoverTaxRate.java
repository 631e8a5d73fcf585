/*
 * TurnoverTaxRate is one declaration line with an activity, a tax rate and a turnover. getResult
 * computes the tax from these, and getVatPercent renders the rate with a percent sign. The
 * transient grossOrNet field decides the computation: Brutto extracts the VAT included in the
 * turnover, and any other value, including null, adds VAT on top.
 */
package lish.model.finance.vatdeclaration;

import java.math.BigDecimal;

import lish.frontend.order.Calculation;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public class TurnoverTaxRate {
	
    public static final TurnoverTaxRate $ = Keys.of(TurnoverTaxRate.class);

	@Size(100)
	public String activity;

	@Size(5)
	@Decimal(2)
	@NotEmpty
	public BigDecimal taxRate;

	@Decimal(value = 2, minDecimals = 1)
	@NotEmpty
	public BigDecimal turnover;

	@Decimal(value = 2, minDecimals = 2)
	public String getResult() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "result", $.taxRate, $.turnover);

		if (taxRate != null && turnover != null) {
			if (grossOrNet == GrossOrNet.Brutto) {
				return Rendering.toString(Calculation.calcIncludedVat(turnover, taxRate), Keys.getProperty($.getResult()));
			} else {
				return Rendering.toString(Calculation.calcAdditionalVat(turnover, taxRate), Keys.getProperty($.getResult()));
			}
		}
		// The result stays empty until both the rate and the turnover are filled.
		return null;
	}
	
	public String getVatPercent() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "vatPercent", $.taxRate);
		return Rendering.render(taxRate, Keys.getProperty($.taxRate)) + " %";
	}
	
	public transient GrossOrNet grossOrNet;
	
}
