package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;

import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.TechnicalField.TechnicalFieldType;

/**
 * A double-entry booking: the amount (in the currency of the tenant) is debited to the soll account
 * and credited to the haben account. Bookings of an invoice or bill carry its id in order.
 */
public class AccountTrx extends DboBase {

	public static final AccountTrx $ = Keys.of(AccountTrx.class);

	/**
	 * The invoice and bill types say which order class order refers to; closing bookings are left
	 * out of the profit and loss of a year.
	 */
	public enum AccountTrxType {
		manual,
		opening,
		closing,
		invoice,
		invoiceVat,
		invoicePayment,
		bill,
		billVat,
		billPayment;
	}

	public Integer id;

	@NotEmpty
	public AccountTrxType type;

	@NotEmpty
	public LocalDate date;

	@NotEmpty
	public Account sollAccount;

	@NotEmpty
	public Account habenAccount;

	/**
	 * May be zero; the counter booking of a cancellation holds the negated amount.
	 */
	@Decimal(2)
	@NotEmpty(zeroAllowed = true)
	public BigDecimal amount;

	@Decimal(value = 2, minDecimals = 1)
	public BigDecimal vatPercent;

	@Size(255)
	public String description;

	/**
	 * Id of the invoice (types invoice...) or bill (types bill...) of this booking.
	 */
	public Integer order;

	/**
	 * Saldo of the soll account after this booking.
	 */
	@Decimal(2)
	public BigDecimal sollAccountSaldo;

	/**
	 * Saldo of the haben account after this booking.
	 */
	@Decimal(2)
	public BigDecimal habenAccountSaldo;

	public AccountTrxCcy ccy;

	@TechnicalField(TechnicalFieldType.CREATE_USER)
	public DboBase.UserRef createUser;

	/**
	 * A percent of zero is stored as none.
	 */
	public void setVatPercent(BigDecimal vatPercent) {
		// Zero and null both store as null.
		this.vatPercent = vatPercent != null && vatPercent.signum() != 0 ? vatPercent : null;
	}
}
