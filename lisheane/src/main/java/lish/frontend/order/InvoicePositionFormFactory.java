/*
 * Builds one form per row of the editable invoice position table. Article rows get a fixed set of
 * columns, and their quantity columns depend on the owning InvoiceForm's NewInvoiceType; every
 * other position type goes through fillNonArticleRow. Sale invoices show the sale quantity, the
 * delivered and already invoiced quantities, and an editable quantity to invoice. Delivery
 * invoices get null for those three and show the quantity read-only.
 */
package lish.frontend.order;

import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MoneyFormElement;
import lish.model.order.Position;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.TextFormElement;

public class InvoicePositionFormFactory extends PositionFormFactory<Invoice, InvoicePosition> {

	private final InvoiceForm invoiceForm;

	public InvoicePositionFormFactory(InvoiceForm orderForm, InvoicePosition position) {
		super(orderForm, position, false);
		this.invoiceForm = orderForm;
	}

	@Override
	public Form<InvoicePosition> create(InvoicePosition rowPosition, int row, boolean editable) {
		Form<InvoicePosition> form = createForm(editable);

		Invoice order = rowPosition.getOrder();


		// The position text column is shared by article and non-article rows.
		Object posFormElement = $.getPositionText();

		if (rowPosition.type == Position.PositionType.article) {
			form.setIgnoreCaption(ignoreCaption(rowPosition, row));
			Object articleFormElement = new TextFormElement($.article.number);
			Object textFormElement = createTextFormElement();
			Object qtySaleFormElement = createQtySaleFormElement(rowPosition);
			Object qtyDeliveredFormElement = createQtyDeliveredFormElement(rowPosition);
			Object qtyInvoicedFormElement = createQtyInvoicedFormElement(rowPosition);
			Object qtyFormElement = createQtyFormElement(form, rowPosition);
			Object vatFormElement = createVatFormElement(order, rowPosition);
			Object displayPrice = createDisplayPriceFormElement(row, rowPosition);
			Object displayValue = new MoneyFormElement($.getDisplayValue(), false);

			ArticleRow formElements =  new ArticleRow(
						posFormElement, articleFormElement, textFormElement);
			// The numbers are the widths given to each column; for delivery invoices the first
			// three quantity elements are null.
			formElements.add(qtySaleFormElement, 2);
			formElements.add(qtyDeliveredFormElement, 1);
			formElements.add(qtyInvoicedFormElement, 1);
			formElements.add(qtyFormElement, 2);
			formElements.add("", 1);
			formElements.add(vatFormElement, displayPrice, displayValue);
			form.line(formElements.toArray());
		} else {
			fillNonArticleRow(form, posFormElement, rowPosition, row, editable);
		}

		return form;
	}

	@Override
	protected Object createQtyFormElement(Form<InvoicePosition> form, InvoicePosition rowPosition) {
		Object qty;
		// Delivery invoices show the quantity read-only; other invoices get an editable field
		// captioned "Verrechnen" with its CSS class cleared.
		if (invoiceForm.getNewInvoiceType() == InvoiceForm.NewInvoiceType.delivery) {
			qty = new TextFormElement($.qty);
		} else {
			qty = new BigDecimalFormElement($.qty, true) {
				public String getCaption() { return "Verrechnen"; }
			};
			LisheaneFrontend.setCssClass(((BigDecimalFormElement) qty).getComponent(), null);
		}
		return qty;
	}
	
	@Override
	protected Object createAvailableQtyElement(Form<InvoicePosition> form, InvoicePosition position) {
		return null;
	}

	protected Object createQtySaleFormElement(InvoicePosition rowPosition) {
		// Shown only for sale invoices, read from the linked sale position.
		if (invoiceForm.getNewInvoiceType() == InvoiceForm.NewInvoiceType.sale) {
			return createTextFormElement($.salePosition.qtyUnit);
		}
		return null;
	}
	
	protected Object createQtyDeliveredFormElement(InvoicePosition rowPosition) {
		if (invoiceForm.getNewInvoiceType() == InvoiceForm.NewInvoiceType.sale) {
			return createQtyFormElement($.qtyDelivered);
		}
		return null;
	}
	
	protected Object createQtyInvoicedFormElement(InvoicePosition rowPosition) {
		if (invoiceForm.getNewInvoiceType() == InvoiceForm.NewInvoiceType.sale) {
			return createQtyFormElement($.qtyInvoiced);
		}
		return null;
	}
	
	@Override
	protected Object createDisplayPriceFormElement(int row, InvoicePosition position) {
		return new TextFormElement($.price);
	}
}
