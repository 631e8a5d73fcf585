package lish.model.finance;

import java.util.List;

/**
 * Special VAT treatment of an order; the names follow the lines of the VAT declaration. Sales and
 * invoices offer SALE, purchases and bills PURCHASE.
 */
public enum VatSpeciality {
	suppliesToForeignCountries(true),
	suppliesAbroad(true),
	transferNotificationProcedure(true),
	suppliesExemptFromTax(true),
	opted(false),
	investment(false);

	/**
	 * opted is offered for sales but keeps the VAT; investment is the only purchase speciality and
	 * keeps it too.
	 */
	public static final List<VatSpeciality> SALE = List.of(suppliesToForeignCountries, suppliesAbroad, transferNotificationProcedure, suppliesExemptFromTax, opted);
	public static final List<VatSpeciality> PURCHASE = List.of(investment);

	private final boolean vatZero;

	private VatSpeciality(boolean vatZero) {
		this.vatZero = vatZero;
	}

	/**
	 * Supplies of these specialities carry no VAT, so the order's rate is forced to zero.
	 */
	public boolean vatZero() {
		return vatZero;
	}
}
