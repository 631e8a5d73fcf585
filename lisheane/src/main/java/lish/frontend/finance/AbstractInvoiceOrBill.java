/*
 * Base for invoice-like orders that adds a due date, a payment date, paid and accounted amounts
 * and an invoice status to the generic order. It also declares abstract hooks that name the
 * transaction types and accounts a subclass books against. The generic order status is read from
 * and written to the invoice status field through OrderStatus with the invoice mapping. The open
 * amount is derived as value minus valuePaid. loadRelatedOrders appends to a caller's list the
 * orders loaded for each given class, then one view row for each account transaction tied to this
 * order's id.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.backend.finance.OrderAccountTrxLoader;
import lish.backend.order.OrderLoader;
import lish.frontend.order.Calculation;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.Position;
import lish.model.sale.Invoice;

import org.jetbrains.annotations.NotNull;
import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.util.ClassHolder;

public abstract class AbstractInvoiceOrBill<O extends AbstractInvoiceOrBill<O, P>, P extends Position<P, O>> extends Order<O, P> {

	public LocalDate dueDate;

	@Comment("Ab wann war diese Rechnung vollständig bezahlt")
	public LocalDate datePaid;

	//<editor-fold desc="valuePaid">
	@Decimal(2)
	@NotEmpty(zeroAllowed = true)
	@Comment("Wieviel von dieser Rechnung bereits bezahlt ist. Wird aus AccountTrx berechnet")
	public BigDecimal valuePaid = BigDecimal.ZERO;
	//</editor-fold>

	@Override
	public OrderStatus getOrderStatus() {
		// On the Keys key object a property key is returned instead of a computed status, so forms
		// and columns can name orderStatus as a property.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "orderStatus");
		}
		return OrderStatus.get(status);
	}

	@Override
	public void setOrderStatus(OrderStatus status) {
		// The generic status is stored as an invoice status through the invoice mapping, so
		// getOrderStatus reads back what was set here.
		this.status = OrderStatus.set(status, OrderStatus.MAP_INVOICE_STATUS);
	}

	//<editor-fold desc="status">
	@NotEmpty
	public Invoice.InvoiceStatus status = Invoice.InvoiceStatus.open;

	public boolean isPaid() {
		return status == Invoice.InvoiceStatus.paid;
	}
	//</editor-fold>

	//<editor-fold desc="valueAccounted">
	@Decimal(2)
	@NotEmpty(zeroAllowed = true)
	@Comment("Wieviel dieser Rechnung verbucht ist. Wird aus AccountTrx berechnet")
	public BigDecimal valueAccounted = BigDecimal.ZERO;
	//</editor-fold>

	@Visible("isPaid")
	public transient Account account;
	/**
	 * Both transient inputs are visible only once the status is paid, through isPaid.
	 */
	@Visible("isPaid")
	@Size(255)
	public transient String accountTrxDescription;

	@Decimal(2)
	public BigDecimal getValueOpen() {
		if (Keys.isKeyObject(this)) {
			// On the key object, value and valuePaid are given as the properties valueOpen depends
			// on.
			return Keys.methodOf(this, "valueOpen", new Object[]{value, valuePaid});
		}
		// For example, value 100.00 with valuePaid 40.00 gives 60.00.
		return Calculation.subtract(value, valuePaid);
	}

	@NotNull
	public abstract AccountTrx.AccountTrxType getAccountTrxType();

	@NotNull
	public abstract AccountTrx.AccountTrxType getVatAccountTrxType();

	@NotNull
	public abstract Account getAccountArticles();

	@NotNull
	public abstract Account getAccountServices();

	@NotNull
	public abstract Account getAccountVat();

	@NotNull
	public abstract AccountTrx.AccountTrxType getPaymentAccountTrxType();

	/**
	 * Appends to the caller's list and never clears it, so existing rows stay. Orders are loaded
	 * once for each class passed.
	 */
	protected void loadRelatedOrders(ArrayList<OrderView> relatedOrders, Class<? extends OrderBase<?, ?>>... classes) {
		for (Class<? extends OrderBase<?, ?>> c : classes) {
			relatedOrders.addAll((Collection) Backend.execute(new OrderLoader(c, this)));
		}
		List<AccountTrx> accountTrxList = Backend.execute(new OrderAccountTrxLoader(new ClassHolder(getClass()), id));
		accountTrxList.forEach(t -> {
			OrderView orderView = new OrderView();
			orderView.orderType = OrderView.OrderType.AccountTrx;
			// The row's number shows the soll and haben account numbers joined by a slash.
			orderView.number = t.sollAccount.getNumberString() + "/" + t.habenAccount.getNumberString();
			orderView.value = t.amount;
			orderView.date = t.date;
			relatedOrders.add(orderView);
		});
	}

}
