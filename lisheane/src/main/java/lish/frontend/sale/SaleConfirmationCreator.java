/*
 * Lets the user edit the header and footer texts of a sale's confirmation, then saves the sale and
 * shows it as a PDF. createObject works on a clone of the selected sale. save opens a draft and
 * reloads the deliveries before SaleEditorTransaction runs, and finished shows the document.
 */
package lish.frontend.sale;

import lish.frontend.order.AbstractOrderEditor;
import lish.model.finance.Discount;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.sale.Delivery;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;

/**
 * The confirmation of a sale to its customer: the texts above and below the positions are
 * edited, a draft sale is confirmed (opened) and the sale is shown as document.
 */
public class SaleConfirmationCreator extends AbstractOrderEditor<Sale, SalePosition> {

	@Override
	protected boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// Closed sales are not confirmed here; drafts are, and become open on saving.
		return clazz == Sale.class && (status == OrderStatus.draft || status == OrderStatus.open || status == OrderStatus.processing || status == OrderStatus.partly);
	}

	@Override
	protected Sale createObject() {
		// Working on a clone leaves the selected sale untouched until saving. Related orders are
		// cleared, and the account choice and discount are set anew from the payment type and the
		// preset.
		Sale sale = CloneHelper.clone((Sale) getSelectedOrder());
		sale.relatedOrders = null;
		sale.account = Sale.getAccountSelection(sale.paymentType);
		sale.discount = Discount.getPresetDiscount();
		return sale;
	}

	@Override
	protected Form<Sale> createForm() {
		Form<Sale> form = new Form<>();
		form.line(new StringFormElement(Sale.$.orderTexts.header, StringFormElement.MULTI_LINE));
		form.line(new StringFormElement(Sale.$.orderTexts.footer, StringFormElement.MULTI_LINE));
		return form;
	}

	@Override
	protected Sale save(Sale sale) {
		if (sale.status == Sale.SaleStatus.draft) {
			sale.status = Sale.SaleStatus.open;
		}
		// A sale with deliveries gets them from storage, found by the sale reference, before it is
		// saved.
		if (sale.hasDelivery()) {
			sale.deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale));
		}
		return Backend.execute(new SaleEditor.SaleEditorTransaction(sale));
	}

	@Override
	protected void finished(Sale sale) {
		super.finished(sale);
		// The PDF is shown only after the superclass has finished.
		OrderBase.OrderPdfAction.show(sale);
	}
}
