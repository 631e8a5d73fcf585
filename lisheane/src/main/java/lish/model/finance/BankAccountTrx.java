package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;

/**
 * One entry of a bank statement with its counterparty.
 */
public class BankAccountTrx {

	public static final BankAccountTrx $ = Keys.of(BankAccountTrx.class);

	public static class PaymentAddress {
		@Size(140)
		public String addressLine1;
	}

	/**
	 * Three-letter currency code of amount.
	 */
	@Size(3)
	public String amountCcy;

	@Decimal(2)
	public BigDecimal amount;

	/**
	 * Set from the credit/debit indicator of the entry: true for DBIT.
	 */
	public Boolean gutschrift = Boolean.FALSE;

	public LocalDate bookingDate;

	public LocalDate valueDate;

	public PaymentAddress address;

	/**
	 * Remittance information of the entry as JSON text, up to 4000 characters.
	 */
	@Size(4000)
	public String remittanceInformationJson;
}
