package lish.model.finance.vatdeclaration;

/**
 * Whether the declared turnover includes the VAT (Brutto) or not (Netto).
 */
public enum GrossOrNet {
	/**
	 * Netto is the default of EffectiveReportingMethod.
	 */
	Netto,
	Brutto;
}
