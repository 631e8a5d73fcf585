package lish.frontend.finance;

/**
 * Profit and loss statement of a chosen business year: the profit and loss accounts with the
 * saldo of the year (before the closing bookings) and the profit or loss.
 */
public class ProfitLossReportPage extends BalanceReportPage {

	/**
	 * All behaviour comes from BalanceReportPage. The false flag passed here is the only thing
	 * that sets this page apart.
	 */
	public ProfitLossReportPage() {
		super(false);
	}
}
