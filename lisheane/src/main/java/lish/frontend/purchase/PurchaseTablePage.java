/*
 * Order table for purchases, whose new-order action is a PurchaseEditor in create mode without an
 * article.
 */
package lish.frontend.purchase;

import lish.frontend.order.OrderTablePage;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.minimalj.frontend.action.ActionGroup;

/**
 * The purchases (orders to suppliers).
 */
public class PurchaseTablePage extends OrderTablePage<Purchase, PurchasePosition> {

	public PurchaseTablePage() {
		super(Purchase.$);
	}

	@Override
	public void addNewOrderAction(ActionGroup actions) {
		actions.add(new PurchaseEditor());
	}
}
