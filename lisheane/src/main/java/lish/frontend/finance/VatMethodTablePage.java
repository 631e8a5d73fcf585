/*
 * Lists VAT methods and lets the user edit each method's start date, type and rate. After every
 * save, it re-runs accounting for the invoices and bills that the change can affect. `save` first
 * persists the method through the superclass. It then queries the documents from the method's
 * start date onward and executes one `AccountInvoiceTransaction` per document. The work done on
 * each save therefore grows with the number of matching documents.
 */
package lish.frontend.finance;

import java.util.Arrays;
import java.util.List;

import lish.backend.finance.AccountInvoiceTransaction;
import lish.model.finance.VatMethod;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;

public class VatMethodTablePage extends SimpleTableEditorPage<VatMethod> {

	@Override
	protected Object[] getColumns() {
		return new Object[] {
				VatMethod.$.from,
				VatMethod.$.vatMethodType,
				VatMethod.$.rate
		};
	}
	
	@Override
	protected List<VatMethod> load() {
		// The `false` flag requests descending order, so the method with the latest start date is
		// listed first.
		return Backend.find(VatMethod.class, By.all().order(VatMethod.$.from, false));
	}

	@Override
	public List<Action> getTableActions() {
		return Arrays.asList(
				new TableNewObjectEditor(),
				new TableEditor()
		);
	}
	
	@Override
	protected VatMethod createObject() {
		return new VatMethod();
	}

	@Override
	protected Form<VatMethod> createForm(boolean editable, boolean newObject) {
		Form<VatMethod> form = new Form<>(editable, 1, Form.DEFAULT_COLUMN_WIDTH);
		form.line(VatMethod.$.from);
		form.line(VatMethod.$.vatMethodType);
		form.line(VatMethod.$.rate);
		// When the type is none or effectiveReporting, the rate is replaced with null. For every
		// other type, the current rate is kept.
		form.addDependency(VatMethod.$.vatMethodType, (type, method) -> {
			return type == VatMethod.VatMethodType.none || type == VatMethod.VatMethodType.effectiveReporting ? null : method.rate;
		}, VatMethod.$.rate);
		return form;
	}
	
	@Override
	protected VatMethod save(VatMethod editedObject) {
		// The method must be stored before re-accounting, so the transactions see the new
		// settings.
		VatMethod saved = super.save(editedObject);
		
		// A null start date drops the date bound, so every non-cancelled invoice is re-accounted.
		List<Invoice> invoiceList = Backend.find(Invoice.class, (editedObject.from != null ? By.field(Invoice.$.date, FieldOperator.greaterOrEqual, editedObject.from) : By.ALL).and(By.field(Invoice.$.status, FieldOperator.notEqual, Invoice.InvoiceStatus.cancelled)));
		for (Invoice invoice : invoiceList) {
			// re-account every invoice dated on or after the start of the edited VAT method
			Backend.execute(new AccountInvoiceTransaction(invoice, true));
		}
		
		// Bills use the same date bound as invoices, including the case where a null start date
		// selects every bill.
		List<Bill> billList = Backend.find(Bill.class, (editedObject.from != null ? By.field(Bill.$.date, FieldOperator.greaterOrEqual, editedObject.from) : By.ALL).and(By.field(Bill.$.status, FieldOperator.notEqual, Invoice.InvoiceStatus.cancelled)));
		for (Bill bill : billList) {
			// re-account every bill dated on or after the start of the edited VAT method
			Backend.execute(new AccountInvoiceTransaction(bill, true));
		}
		return saved;
	}
}
