/*
 * Extends SaveDboTransaction with order-specific steps. preProcess recomputes stored values and
 * assigns a number. checkQuery reads the stored row's id, last update, last change user and
 * status. check rejects a status outside an allowed set when a subclass supplies one.
 */
package lish.backend.order;

import java.util.Collection;

import lish.backend.common.NextNumberTransaction;
import lish.model.common.Numbering;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.PositionBase;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.model.Keys;
import org.minimalj.util.IdUtils;

public class SaveOrderTransaction<ORDER extends OrderBase<ORDER, P>, P extends PositionBase<P, ORDER>> extends SaveDboTransaction<ORDER> {
	private static final long serialVersionUID = 1L;

	public SaveOrderTransaction(ORDER order) {
		super(order);
	}

	/**
	 * Null means no status precondition; subclasses can return the statuses that are allowed.
	 */
	protected Collection<? extends Enum<?>> getPreconditionStatus() {
		return null;
	}

	protected Collection<? extends Enum<?>> getPostconditionStatus() {
		return null;
	}
	
	@Override
	protected void preProcess(ORDER order) {
		if (order instanceof Order) {
			Order<?, ?> fullOrder = (Order<?, ?>) order;
			// The stored order value is the total including VAT.
			fullOrder.value = fullOrder.calcOrderValues().valueInclVat();
		}
		if (order instanceof Invoice) {
			Invoice invoice = (Invoice) order;
			// Invoice and bill positions store their own value, recalculated on each save.
			invoice.positions.forEach(position -> position.value = position.calculateValue());
		} else if (order instanceof Bill) {
			Bill bill = (Bill) order;
			bill.positions.forEach(position -> position.value = position.calculateValue());
		}
		// Only new orders get a number, and only if it is missing or set to the "UNSET" marker.
		// The number type comes from the order's class.
		if (order.id == null && (order.number == null || order.number.equals("UNSET"))) {
			order.number = new NextNumberTransaction(Numbering.NumberType.valueOf(order.getClass())).execute();
		}
	}

	@Override
	protected String checkQuery() {
		return "SELECT id, " + $(dbo$.lastUpdate) + ", " + $(dbo$.lastChangeUser) + ", " + $(dbo$.getStatusKey()) + " FROM " + $(dbo$.getClass()) + " WHERE id = ?";
	}

	@Override
	protected void check(ORDER dbo) {
		// Skipped entirely while the precondition set is null; otherwise a status not in the set
		// throws.
		if (getPreconditionStatus() != null) {
			Object status = Keys.getProperty(dbo$.getStatusKey()).getValue(dbo);
			if (!getPreconditionStatus().contains(status)) {
				throw new RuntimeException("Unerlaubter Status " + status + " auf " + dbo.getClass().getSimpleName() + " mit id " + IdUtils.getId(dbo));
			}
		}
	}
}
