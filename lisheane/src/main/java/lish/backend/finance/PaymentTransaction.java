/*
 * Books a payment against an invoice or bill and updates the order's paid state. The constructor
 * and execute both check that the currencies match and that the amount is not negative. Execute
 * then reads the stored order, derives its open value and books either the given amount or, if
 * none is given, the whole open value. It stores the new paid sum and status, and for invoices it
 * recomputes the linked sales' values.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrx.AccountTrxType;
import lish.model.order.OrderStatus;
import lish.model.sale.Invoice;
import lish.model.sale.Invoice.InvoiceStatus;

import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

public record PaymentTransaction(Account paymentAccount, LocalDate date, String description, AbstractInvoiceOrBill<?, ?> invoiceRef, BigDecimal amount) implements Transaction<Void> {

	public PaymentTransaction(Account account, LocalDate date, String accountTrxDescription, AbstractInvoiceOrBill<?, ?> invoiceRef) {
		this(account, date, accountTrxDescription, invoiceRef, null);
	}

	public PaymentTransaction {
		Objects.requireNonNull(paymentAccount);
		Objects.requireNonNull(date);
		Objects.requireNonNull(invoiceRef);
		precondition(paymentAccount, invoiceRef, amount);
	}

	private void precondition(Account paymentAccount, AbstractInvoiceOrBill<?, ?> invoiceRef, BigDecimal amount) {
		if (!StringUtils.equals(paymentAccount.currency, invoiceRef.currency)) {
			throw new IllegalArgumentException("Konto und Rechnung müssen gleiche Währung haben (" + paymentAccount.currency + "/" + invoiceRef.currency + ")");
		}
		if (amount != null && amount.signum() < 0) {
			throw new IllegalArgumentException("Betrag darf nicht negativ sein: " + amount);
		}
	}

	@Override
	public Void execute() {
		precondition(paymentAccount, invoiceRef, amount);
		AccountTrx accountTrx = new AccountTrx();
		// For an invoice the payment account is debited and debtors credited; for a bill creditors
		// are debited and the payment account credited.
		AccountTrxType trxType = accountTrx.type = invoiceRef.getPaymentAccountTrxType();
		if (invoiceRef instanceof Invoice) {
			accountTrx.sollAccount = paymentAccount;
			accountTrx.habenAccount = Account.get().debitoren;
		} else {
			accountTrx.sollAccount = Account.get().creditoren;
			accountTrx.habenAccount = paymentAccount;
		}
		accountTrx.date = date;
		accountTrx.order = invoiceRef.id;
		accountTrx.description = description;
		// The order is read fresh from the repository and its paid sum recomputed from booked
		// transactions of the payment type, so the open value does not rest on the passed
		// reference.
		AbstractInvoiceOrBill<?, ?> invoice = (AbstractInvoiceOrBill<?, ?>) read(invoiceRef.getClass(), invoiceRef.id);
		invoice.valuePaid = invoice.sumAccountTrx(trxType);
		BigDecimal valueOpen = invoice.getValueOpen();
		valueAssertions(accountTrx, valueOpen);
		accountTrx.id = new AccountTransaction(accountTrx).execute();
		// Recomputed after booking so the stored paid sum includes this payment.
		invoice.valuePaid = invoice.sumAccountTrx(trxType);

		// Example: with 100 open, a payment of 40 gives partly; a payment of 100, or no amount at
		// all, gives paid.
		invoice.setOrderStatus(valueOpen.compareTo(accountTrx.amount) == 0 ? OrderStatus.paid : OrderStatus.partly);
		if (invoice.status == InvoiceStatus.paid) {
			invoice.datePaid = date;
		}
		repository().update(invoice);
		
		if (invoiceRef instanceof Invoice i) {
			SaleInvoiceValuesUpdateTransaction.updateForInvoice(i);
		}
		return null;
	}

	/**
	 * Rejects an order with nothing open, fills a missing amount with the full open value and
	 * rejects an amount above it; a zero amount passes.
	 */
	private void valueAssertions(AccountTrx accountTrx, BigDecimal valueOpen) {
		if (valueOpen.signum() < 1) {
			throw new IllegalStateException("Kein offener Betrag für " + invoiceRef.id);
		}
		if (amount == null) {
			accountTrx.amount = valueOpen;
		} else {
			if (amount.compareTo(valueOpen) > 0) {
				throw new IllegalStateException("Betrag der Zahlung grösser als der offene Betrag: " + amount + " / " + valueOpen);
			}
			accountTrx.amount = amount;
		}
	}
	
}
