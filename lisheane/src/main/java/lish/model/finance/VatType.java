package lish.model.finance;

/**
 * Whether prices of an article or order include the VAT or have it added.
 */
public enum VatType {
	/**
	 * Only excluded makes new orders use net prices in Order.init.
	 */
	included,
	excluded;
}
