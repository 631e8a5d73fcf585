package lish.model.finance.vatdeclaration;

/**
 * Reporting by agreed (vereinbart) or by received (vereinnahmt) consideration.
 */
public enum FormOfReporting {
	/**
	 * The constant names are the German terms themselves.
	 */
	Vereinbart,
	Vereinnahmt;
}
