/*
 * Builds the bill editing form, with a layout that changes with the BillCreator mode. A bill based
 * on a purchase shows the person as read-only text. In the other modes the person can be chosen or
 * created, the email follows the chosen person, and the person is required only for unpaid bills.
 * Bills that are not yet paid get a due date and an open/paid status choice, while paid expenses
 * show a read-only status. Below the totals, the form adds a required choice among the accounts
 * returned by liquide().
 */
package lish.frontend.finance;

import java.util.List;

import lish.frontend.order.OrderAddressFormElement;
import lish.frontend.order.OrderBaseForm;
import lish.frontend.order.OrderForm;
import lish.frontend.order.PersonFormElement;
import org.minimalj.frontend.form.element.ActionFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneFrontend;
import lish.model.finance.Account;
import lish.model.order.OrderStatus;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TextFormElement;

public class BillForm extends OrderForm<Bill, BillPosition> {
	
	private final BillCreator.BillCreatorType billCreatorType;
	
	public BillForm(BillCreator.BillCreatorType billCreatorType) {
		super(Bill.$, true);
		this.billCreatorType = billCreatorType;
	}

	@Override
	public void buildGroupBaseEditable() {
		FormElementList b = new FormElementList();

		if (billCreatorType != BillCreator.BillCreatorType.basedOnPurchase) {
			personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), person -> personChanged(person));
			// A person is required only for unpaid bills; a paid expense may be saved without one.
			Object personNotEmptyFormElement = Form.notEmpty(personFormElement, billCreatorType == BillCreator.BillCreatorType.unpaid);
			b.add(personNotEmptyFormElement, 3);
			b.add(new ActionFormElement(new OrderBaseForm.NewPersonAction()));
			// When the person changes, the email is replaced by the person's email, and clearing
			// the person clears the email.
			addDependency($.getPerson(), (person, order) -> person != null ? person.getEmail() : null, $.email);
		} else {
			b.add(new TextFormElement($.getPerson()), 4);
		}
		
		if (billCreatorType != BillCreator.BillCreatorType.paid) {
			// Only open and paid are offered, and no empty choice exists, so a status is always
			// set.
			ComboBoxFormElement<OrderStatus> status = new ComboBoxFormElement<>($.getOrderStatus(), List.of(OrderStatus.open, OrderStatus.paid), ComboBoxFormElement.NO_NULL_STRING);
			// The leading empty strings pad the line so that the due date, date and status sit in
			// the rightmost cells.
			b.add("", "", "", "", "", $.dueDate, $.date, status);
		} else {
			// Without a due date, one more empty cell keeps the date and read-only status in the
			// same columns as in the other modes.
			b.add("", "", "", "", "", "", $.date, Form.readonly($.getOrderStatus()));
		}
		line(b.toArray());
		
		b = new FormElementList();
		addressFormElement = new OrderAddressFormElement($.address);
		b.add(addressFormElement, 4);
		// The empty eight-wide cell fills the rest of the line after the four-wide address.
		b.add("", 8);
		line(b.toArray());
	}
	
	@Override
	protected void buildGroupSubject() {
		group("subject");
		StringFormElement noteFormElement = new StringFormElement($.note, 2);
		LisheaneFrontend.setCssClass(noteFormElement.getComponent(), "smallTextarea");
		line($.ourReference, $.yourReference, "", "", noteFormElement, noteFormElement);
	}
	
	@Override
	protected void buildTotals() {
		super.buildTotals();
		group("account");
		// The account list is limited to liquide() accounts and has no empty choice; a paid
		// expense is validated to have an account.
		line("", "", new ComboBoxFormElement<Account>($.account, Account.get().liquide(), ComboBoxFormElement.NO_NULL_STRING));
	}

	@Override
	protected boolean showPositionOptions() {
		return true;
	}

	@Override
	protected boolean totalLinesEditable() {
		return true;
	}
	
}
