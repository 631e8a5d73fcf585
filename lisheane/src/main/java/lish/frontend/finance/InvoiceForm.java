/*
 * Builds the invoice variant of the order form: a header line with person, department, date and
 * status, then lines for email and address, and a payment group whose content depends on the
 * invoice status given at construction. Changing the person drives the tariff, email and due date
 * fields through dependencies registered in buildGroupBaseEditable. When the person is cleared,
 * tariff and due date fall back to the order's current values.
 */
package lish.frontend.finance;

import java.time.LocalDate;

import lish.LisheaneAuthentication;
import lish.frontend.order.OrderAddressFormElement;
import lish.frontend.order.OrderBaseForm;
import lish.frontend.order.OrderForm;
import lish.frontend.order.PersonFormElement;
import org.minimalj.frontend.form.element.ActionFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.model.article.Tariff;
import lish.model.finance.Account;
import lish.model.finance.Discount;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.CodeFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.util.Codes;

public class InvoiceForm extends OrderForm<Invoice, InvoicePosition> {

	/**
	 * Fixed for the form's lifetime; it decides whether a person is required and which payment
	 * line buildTotals shows.
	 */
	private final Invoice.InvoiceStatus invoiceStatus;
	
	public InvoiceForm(Invoice.InvoiceStatus invoiceStatus) {
		super(Invoice.$, true);
		this.invoiceStatus = invoiceStatus;
	}

	@Override
	public void buildGroupBaseEditable() {
		FormElementList b = new FormElementList();

		personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), person -> personChanged(person));
		// The person is required only while the invoice is not paid, so a paid invoice can be
		// saved without one.
		Object personNotEmptyFormElement = Form.notEmpty(personFormElement, invoiceStatus != Invoice.InvoiceStatus.paid);
		b.add(personNotEmptyFormElement, 3);
		b.add(new ActionFormElement(new OrderBaseForm.NewPersonAction()));
		// Each dependency recomputes its target field when the person changes. With no person,
		// tariff and due date keep the order's value and email is cleared.
		addDependency($.getPerson(), (person, order) -> person != null ? person.tariff : order.tariff, $.tariff);
		addDependency($.getPerson(), (person, order) -> person != null ? person.getEmail() : null, $.email);
		// Due date becomes today plus the person's payment days, e.g. 10 payment days gives today
		// + 10. It is recomputed only when the person has payment days set.
		addDependency($.getPerson(), (person, order) -> person != null && person.getPaymentInDays() != null ? LocalDate.now().plusDays(person.getPaymentInDays() != null ? person.getPaymentInDays().intValue() : 30L) : order.dueDate, $.dueDate);

		{
			b.add("", 4);
		}
		
		{
			// The department chooser appears only for users with more than one department;
			// otherwise an empty cell keeps the column layout.
			if (LisheaneAuthentication.getDepartments().size() > 1) {
				b.add(new CodeFormElement($.department, ComboBoxFormElement.NO_NULL_STRING));
			} else {
				b.add("");
			}
		}
		b.add("");
		b.add($.date);
		b.add(Form.readonly($.getOrderStatus()));
		
		line(b.toArray());
				
		b = new FormElementList();
		{
			b.add($.email);
			b.add("", 2);
		}
		line(b.toArray());
		
		b = new FormElementList();
		{
			addressFormElement = new OrderAddressFormElement($.address);
			addressFormElement.setAddressNotEmpty(false);
			b.add(Form.notEmpty(addressFormElement, false));
			b.add("", 2);
		}
		line(b.toArray());
	}

	@Override
	protected void buildTotals() {
		super.buildTotals();
		group("payment");
		// Open invoices show the due date and a discount chooser that spans three cells, left
		// blank when no Discount codes exist. Any other status shows a chooser of liquid accounts
		// instead.
		if (invoiceStatus == Invoice.InvoiceStatus.open) {
			Object discount = "";
			if (!Codes.get(Discount.class).isEmpty()) {
				discount = new LisheaneForm.LisheaneCodeFormElement<>($.discount, ComboBoxFormElement.NO_NULL_STRING);
			}
			line("", "", "", "", "", "", "", "", $.dueDate, discount, discount, discount);
		} else {
			line("", "", new ComboBoxFormElement<Account>($.account, Account.get().liquide(), ComboBoxFormElement.NO_NULL_STRING));
		}
	}
}
