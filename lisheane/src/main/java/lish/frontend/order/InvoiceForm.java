/*
 * Invoice variant of OrderForm that lays out person, email and address, and picks an editable or
 * read-only position table. It also adds a discount line below the inherited totals. The
 * NewInvoiceType given at construction is kept for InvoicePositionFormFactory, which reads it
 * through getNewInvoiceType to choose the quantity columns.
 */
package lish.frontend.order;

import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.model.finance.Discount;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;

public class InvoiceForm extends OrderForm<Invoice, InvoicePosition> {

	public enum NewInvoiceType {
		sale,
		delivery,
	}

	private final NewInvoiceType newInvoiceType;

	public InvoiceForm(NewInvoiceType newInvoiceType) {
		super(Invoice.$, true);
		this.newInvoiceType = newInvoiceType;
	}

	@Override
	public void buildGroupBaseEditable() {
		// Each row pairs one field with an empty filler, so the widths add up to twelve.
		FormElementList elements = new FormElementList();
		elements.add(new TextFormElement($.getPerson()), 3);
		elements.add("", 9);
		line(elements.toArray());

		elements = new FormElementList();
		elements.add($.email, 3);
		elements.add("", 9);
		line(elements.toArray());

		elements = new FormElementList();
		OrderAddressFormElement invAddressFormElement = new OrderAddressFormElement($.address, true);
		elements.add(invAddressFormElement, 4);
		elements.add("", 8);
		line(elements.toArray());
	}

	@Override
	protected void buildGroupPositions() {
		if (editable) {
			// Editable tables get the invoice-specific row factory; read-only tables use the
			// generic factory.
			PositionFormFactory<Invoice, InvoicePosition> positionFormFactory = new InvoicePositionFormFactory(this, $.getPositionKeys());
			positionsFormElement = new TableFormElement<InvoicePosition>($.positions, positionFormFactory, editable);
			line(positionsFormElement);
		} else {
			ReadOnlyPositionFormFactory<Invoice, InvoicePosition> positionFormFactory = new ReadOnlyPositionFormFactory<>(this, $.getPositionKeys(), isDirect(), true);
			positionsFormElement = new TableFormElement<InvoicePosition>($.positions, positionFormFactory, editable);
			line(positionsFormElement);
		}
	}

	/**
	 * Invoices show no position options and, below, no editable total lines.
	 */
	@Override
	protected boolean showPositionOptions() {
		return false;
	}

	@Override
	protected boolean totalLinesEditable() {
		return false;
	}

	public NewInvoiceType getNewInvoiceType() {
		return newInvoiceType;
	}

	@Override
	protected void buildTotals() {
		super.buildTotals();

		// The discount code fills three of the line's twelve slots, and its right-aligned text
		// fills the other nine.
		group("discount");
		LisheaneForm.LisheaneCodeFormElement<Discount> discount = new LisheaneForm.LisheaneCodeFormElement<>($.discount, ComboBoxFormElement.NO_NULL_STRING);
		TextFormElement discountText = new TextFormElement($.discount.getTextWithoutCaption());
		LisheaneFrontend.setCssClass(discountText.getComponent(), "textAlignRight");
		line(discount, discount, discount, discountText, discountText, discountText, discountText, discountText, discountText, discountText, discountText,
				discountText);
	}



}
