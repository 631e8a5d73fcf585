/*
 * Builds a VAT declaration from the bookings whose date lies in the reporting period. It sums
 * invoice bookings as turnover and invoiceVat bookings as VAT, both per rate, and billVat bookings
 * as one input tax; other booking types are ignored. From the per-rate sums it then rebuilds the
 * rows of the effective reporting method and sets the total consideration and the input tax.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Objects;
import java.util.TreeMap;

import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrx.AccountTrxType;
import lish.model.finance.vatdeclaration.EffectiveReportingMethod;
import lish.model.finance.vatdeclaration.GrossOrNet;
import lish.model.finance.vatdeclaration.TurnoverTaxRate;
import lish.model.finance.vatdeclaration.VatDeclaration;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Fills the declaration for its reporting period from the bookings of the invoices and bills
 * dated in it: the turnover per tax rate (net or gross as chosen), the total turnover (with the
 * turnover without VAT) and the input tax of the bills.
 */
public record VatDeclarationLoader(VatDeclaration vatDeclaration) implements Transaction<VatDeclaration> {

	public VatDeclarationLoader {
		Objects.requireNonNull(vatDeclaration);
	}

	@Override
	public VatDeclaration execute() {
		VatDeclaration.GeneralInformation generalInformation = vatDeclaration.generalInformation;
		// Sorted maps, so the rows come out in ascending order of rate.
		TreeMap<BigDecimal, BigDecimal> turnoverByRate = new TreeMap<>();
		TreeMap<BigDecimal, BigDecimal> vatByRate = new TreeMap<>();
		BigDecimal inputTax = BigDecimal.ZERO;
		for (AccountTrx accountTrx : find(AccountTrx.class, By.range(AccountTrx.$.date, generalInformation.reportingPeriodFrom, generalInformation.reportingPeriodTill))) {
			// A booking without a VAT percent counts at rate 0, that is, as turnover without VAT.
			BigDecimal rate = accountTrx.vatPercent != null ? accountTrx.vatPercent.stripTrailingZeros() : BigDecimal.ZERO;
			if (accountTrx.type == AccountTrxType.invoice) {
				turnoverByRate.merge(rate, accountTrx.amount, BigDecimal::add);
			} else if (accountTrx.type == AccountTrxType.invoiceVat) {
				vatByRate.merge(rate, accountTrx.amount, BigDecimal::add);
			} else if (accountTrx.type == AccountTrxType.billVat) {
				inputTax = inputTax.add(accountTrx.amount);
			}
		}

		if (vatDeclaration.effectiveReportingMethod == null) {
			vatDeclaration.effectiveReportingMethod = new EffectiveReportingMethod();
		}
		EffectiveReportingMethod method = vatDeclaration.effectiveReportingMethod;
		// The list is replaced on every load, so loading a declaration twice does not duplicate
		// rows.
		method.suppliesPerTaxRate = new ArrayList<>();
		BigDecimal totalConsideration = BigDecimal.ZERO;
		for (BigDecimal rate : turnoverByRate.keySet()) {
			// turnover without VAT counts in the total only, a row needs a tax rate
			if (rate.signum() == 0) {
				totalConsideration = totalConsideration.add(turnoverByRate.get(rate));
				continue;
			}
			TurnoverTaxRate turnoverTaxRate = new TurnoverTaxRate();
			// setScale(2) without rounding, so 8.1 becomes 8.10; a rate with more than two
			// decimals throws ArithmeticException.
			turnoverTaxRate.taxRate = rate.setScale(2);
			turnoverTaxRate.grossOrNet = method.grossOrNet;
			turnoverTaxRate.turnover = turnoverByRate.get(rate);
			// For gross, the VAT of the same rate is added, so 1000 at 8.1 with 81 VAT gives a
			// turnover of 1081. Net keeps 1000.
			if (method.grossOrNet == GrossOrNet.Brutto) {
				turnoverTaxRate.turnover = turnoverTaxRate.turnover.add(vatByRate.getOrDefault(rate, BigDecimal.ZERO));
			}
			// The total follows the gross or net choice because it adds the row amounts as set
			// above.
			totalConsideration = totalConsideration.add(turnoverTaxRate.turnover);
			method.suppliesPerTaxRate.add(turnoverTaxRate);
		}
		vatDeclaration.turnoverComputation.totalConsideration = totalConsideration;
		// Input tax is the sum of all billVat amounts, whatever their rate.
		method.inputTaxMaterialAndServices = inputTax;
		return vatDeclaration;
	}
}
