package lish.model.finance.vatdeclaration;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;

/**
 * Receipts that are no consideration: subsidies and donations.
 */
public class OtherFlowsOfFunds {

	public static final OtherFlowsOfFunds $ = Keys.of(OtherFlowsOfFunds.class);

	/**
	 * Both amounts are only declared; the tax balance of VatDeclaration does not read them.
	 */
	@Decimal(2)
	public BigDecimal subsidies;

	@Decimal(2)
	public BigDecimal donations;
}
