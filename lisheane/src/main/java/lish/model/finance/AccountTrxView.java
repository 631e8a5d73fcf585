package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.model.common.DboBase;
import lish.model.order.OrderBase;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.EqualsHelper;

/**
 * A booking as listed for one account. The transient fields are set by the loader for that
 * account: its currency, the amount signed from its side (debit positive), its saldo after the
 * booking and, for a cancelled or cancelling booking, the id of the other booking of the pair.
 */
public class AccountTrxView implements View<AccountTrx> {

	public static final AccountTrxView $ = Keys.of(AccountTrxView.class);

	public Integer id;

	public AccountTrx.AccountTrxType type;

	public LocalDate date;

	public Account sollAccount;

	public Account habenAccount;

	@Decimal(2)
	public BigDecimal amount;

	@Decimal(value = 2, minDecimals = 1)
	public BigDecimal vatPercent;

	@Size(255)
	public String description;

	public Integer order;

	@Decimal(2)
	public BigDecimal sollAccountSaldo;

	@Decimal(2)
	public BigDecimal habenAccountSaldo;

	public LocalDateTime createDate;

	public DboBase.UserRef createUser;

	public transient Account account;

	@Size(3)
	public transient String currency;

	@Decimal(2)
	public transient BigDecimal signedAmount;

	@Decimal(2)
	public transient BigDecimal accountSaldo;

	public transient Integer storno;

	private transient OrderBase<?, ?> orderObject;

	private Class<? extends OrderBase<?, ?>> getOrderClass() {
		if (type == null) {
			return null;
		}
		// Manual, opening and closing bookings belong to no invoice or bill.
		switch (type) {
		case invoice, invoiceVat, invoicePayment:
			return Invoice.class;
		case bill, billVat, billPayment:
			return Bill.class;
		default:
			return null;
		}
	}

	public boolean hasOrder() {
		// An order id alone is not enough; the type must name an order class.
		return order != null && getOrderClass() != null;
	}

	/**
	 * The invoice or bill of the booking, read once; null for bookings without one.
	 */
	public OrderBase<?, ?> getOrder() {
		// If the read yields null, it is repeated on the next call.
		if (orderObject == null && hasOrder()) {
			orderObject = Backend.read(getOrderClass(), order);
		}
		return orderObject;
	}

	public String getOrderNumber() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "orderNumber", $.type, $.order);
		OrderBase<?, ?> orderBase = getOrder();
		return orderBase != null ? orderBase.number : null;
	}

	public String getPerson() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "person", $.type, $.order);
		OrderBase<?, ?> orderBase = getOrder();
		return orderBase != null && orderBase.getPerson() != null ? Rendering.toString(orderBase.getPerson()) : null;
	}

	/**
	 * The counter account, seen from the account the booking is listed for.
	 */
	public Account getOtherAccount() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "otherAccount", $.sollAccount, $.habenAccount);
		// Needs account set by the loader; if the listed account is the soll side, the counter is
		// the haben side, else the soll side.
		return EqualsHelper.equalsById(sollAccount, account) ? habenAccount : sollAccount;
	}

	public String getVatPercent() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "vatPercent", $.vatPercent);
		// Formatted by the @Decimal of vatPercent, then " %" appended.
		return vatPercent != null ? Rendering.render(vatPercent, Keys.getProperty($.vatPercent)) + " %" : null;
	}
}
