/*
 * Holds the data of one VAT declaration and derives its totals. TurnoverComputation subtracts the
 * deductions from the total consideration to get the taxable turnover. getBalance works out the
 * tax on the effective method's rate rows minus the net input tax. getTotalVat and
 * getTotalGuthaben split that balance by sign. Each derived getter, when called on a key object
 * such as $, returns a method key listing the properties it reads instead of a value.
 */
package lish.model.finance.vatdeclaration;

import java.math.BigDecimal;
import java.time.LocalDate;

import lish.frontend.order.Calculation;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

/**
 * VAT declaration of one reporting period (effective method): general information, turnover with
 * its deductions, the tax per rate with the input tax, and other flows of funds. It is edited and
 * exported, not stored.
 */
public class VatDeclaration {

	public static final VatDeclaration $ = Keys.of(VatDeclaration.class);

	public enum TypeOfSubmission {
		Ersteinreichung,
		Korrektur,
		Jahresabstimmung;
	}

	public static class GeneralInformation {
		@NotEmpty
		public TypeOfSubmission typeOfSubmission = TypeOfSubmission.Ersteinreichung;

		@NotEmpty
		public FormOfReporting formOfReporting;

		@NotEmpty
		public LocalDate reportingPeriodFrom;

		@NotEmpty
		public LocalDate reportingPeriodTill;
	}

	public static class VariousDeduction {
		@Decimal(2)
		public BigDecimal amountVariousDeduction;
	}

	public static class TurnoverComputation {
		public static final TurnoverComputation $ = Keys.of(TurnoverComputation.class);

		@Decimal(2)
		public BigDecimal totalConsideration;

		@Decimal(2)
		public BigDecimal suppliesToForeignCountries;

		@Decimal(2)
		public BigDecimal suppliesAbroad;

		@Decimal(2)
		public BigDecimal transferNotificationProcedure;

		@Decimal(2)
		public BigDecimal suppliesExemptFromTax;

		public final VariousDeduction variousDeduction = new VariousDeduction();

		@Decimal(2)
		public BigDecimal getTotalAbzuege() {
			if (Keys.isKeyObject(this))
				return Keys.methodOf(this, "totalAbzuege", $.suppliesToForeignCountries, $.suppliesAbroad, $.transferNotificationProcedure, $.suppliesExemptFromTax, $.variousDeduction.amountVariousDeduction);
			BigDecimal result = BigDecimal.ZERO;
			// Null deductions count as zero: 100 abroad and 50 exempt with the rest null gives
			// 150.
			for (BigDecimal deduction : new BigDecimal[] { suppliesToForeignCountries, suppliesAbroad, transferNotificationProcedure, suppliesExemptFromTax, variousDeduction.amountVariousDeduction }) {
				result = result.add(Calculation.nullAsZero(deduction));
			}
			return result;
		}

		/**
		 * Total consideration minus the deductions.
		 */
		@Decimal(2)
		public BigDecimal getSteuerbarerGesamtumsatz() {
			if (Keys.isKeyObject(this))
				return Keys.methodOf(this, "steuerbarerGesamtumsatz", $.totalConsideration, $.getTotalAbzuege());
			// A null total counts as zero, so the result can be negative: total 1000 with 150
			// deductions gives 850, while no total with 150 deductions gives -150.
			return Calculation.nullAsZero(totalConsideration).subtract(getTotalAbzuege());
		}
	}

	/**
	 * Both nested parts are final and created with the declaration; the two fields below them may
	 * be null.
	 */
	public final GeneralInformation generalInformation = new GeneralInformation();

	public final TurnoverComputation turnoverComputation = new TurnoverComputation();

	public EffectiveReportingMethod effectiveReportingMethod;

	public OtherFlowsOfFunds otherFlowsOfFunds;

	@Decimal(2)
	public BigDecimal getTotalVat() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "totalVat", $.effectiveReportingMethod.suppliesPerTaxRate, $.effectiveReportingMethod.inputTaxMaterialAndServices, $.effectiveReportingMethod.inputTaxInvestments,
					$.effectiveReportingMethod.subsequentInputTaxDeduction, $.effectiveReportingMethod.inputTaxCorrections, $.effectiveReportingMethod.inputTaxReductions);
		BigDecimal balance = getBalance();
		// Only a positive balance counts as tax due, so at most one of totalVat and totalGuthaben
		// is nonzero: a balance of -40 gives a totalVat of 0 and a totalGuthaben of 40.
		return balance.signum() > 0 ? balance : BigDecimal.ZERO;
	}

	@Decimal(2)
	public BigDecimal getTotalGuthaben() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "totalGuthaben", $.effectiveReportingMethod.suppliesPerTaxRate, $.effectiveReportingMethod.inputTaxMaterialAndServices, $.effectiveReportingMethod.inputTaxInvestments,
					$.effectiveReportingMethod.subsequentInputTaxDeduction, $.effectiveReportingMethod.inputTaxCorrections, $.effectiveReportingMethod.inputTaxReductions);
		BigDecimal balance = getBalance();
		return balance.signum() < 0 ? balance.negate() : BigDecimal.ZERO;
	}

	/**
	 * Tax on the turnover of all rates (calculated as in their rows) minus the input tax; positive
	 * is to pay, negative a credit. Corrections and reductions lower the deductible input tax.
	 */
	private BigDecimal getBalance() {
		// With no effective method, both totals are zero.
		if (effectiveReportingMethod == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal tax = BigDecimal.ZERO;
		for (TurnoverTaxRate turnoverTaxRate : effectiveReportingMethod.suppliesPerTaxRate) {
			// Rows that lack a rate or a turnover are skipped rather than counted as zero.
			if (turnoverTaxRate.taxRate != null && turnoverTaxRate.turnover != null) {
				// Each row's own grossOrNet picks the calculation; the grossOrNet of
				// effectiveReportingMethod is not read here.
				tax = tax.add(turnoverTaxRate.grossOrNet == GrossOrNet.Brutto ? Calculation.calcIncludedVat(turnoverTaxRate.turnover, turnoverTaxRate.taxRate)
						: Calculation.calcAdditionalVat(turnoverTaxRate.turnover, turnoverTaxRate.taxRate));
			}
		}
		// Example: material 300, investments 100, subsequent deduction 0, corrections 20 and
		// reductions 30 give an input tax of 350.
		BigDecimal inputTax = Calculation.nullAsZero(effectiveReportingMethod.inputTaxMaterialAndServices)
				.add(Calculation.nullAsZero(effectiveReportingMethod.inputTaxInvestments))
				.add(Calculation.nullAsZero(effectiveReportingMethod.subsequentInputTaxDeduction))
				.subtract(Calculation.nullAsZero(effectiveReportingMethod.inputTaxCorrections))
				.subtract(Calculation.nullAsZero(effectiveReportingMethod.inputTaxReductions));
		// Example: a tax of 500 minus that input tax of 350 gives a balance of 150 to pay.
		return tax.subtract(inputTax);
	}

	@NotEmpty
	public Boolean allFieldsVisible = Boolean.FALSE;
}
