package lish.model.stock;

/**
 * Cause of a stock booking.
 */
public enum StockTrxType {
	/**
	 * Required on every StockTrx, because its type field is NotEmpty.
	 */
	purchase, intake, sale, consumation, relocation, inventory;
}
