package lish.model.finance.vatdeclaration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;

/**
 * Tax calculation of the effective method: the turnover per tax rate and the deductible input
 * tax with its corrections.
 */
public class EffectiveReportingMethod {

	public static final EffectiveReportingMethod $ = Keys.of(EffectiveReportingMethod.class);

	/**
	 * Defaults to Netto; getBalance in VatDeclaration reads the grossOrNet of each rate row
	 * instead of this one.
	 */
	public GrossOrNet grossOrNet = GrossOrNet.Netto;

	@Decimal(2)
	public BigDecimal opted;

	/**
	 * Starts empty; rows without tax rate or turnover add no tax.
	 */
	public List<TurnoverTaxRate> suppliesPerTaxRate = new ArrayList<>();

	@Decimal(2)
	public BigDecimal inputTaxMaterialAndServices;

	@Decimal(2)
	public BigDecimal inputTaxInvestments;

	@Decimal(2)
	public BigDecimal subsequentInputTaxDeduction;

	@Decimal(2)
	public BigDecimal inputTaxCorrections;

	@Decimal(2)
	public BigDecimal inputTaxReductions;
}
