/*
 * Builds the header form for a Bill whose fields depend on the BillCreatorType. A person is
 * required only for unpaid bills, and choosing a person copies the person's email into the bill.
 * The paid type shows the status read-only. The other types let the user choose open or paid and
 * enter a due date. The subject group is left empty, and position options and total lines are
 * editable.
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
import lish.model.order.OrderStatus;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;

public class ExpenseForm extends OrderForm<Bill, BillPosition> {
	
	private final BillCreator.BillCreatorType billCreatorType;
	
	public ExpenseForm(BillCreator.BillCreatorType billCreatorType) {
		super(Bill.$, true);
		this.billCreatorType = billCreatorType;
	}

	@Override
	public void buildGroupBaseEditable() {
		FormElementList b = new FormElementList();
		personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), (person) -> personChanged(person));
		// The person field is marked mandatory only for the unpaid type.
		Object personNotEmptyFormElement = Form.notEmpty(personFormElement, billCreatorType == BillCreator.BillCreatorType.unpaid);
		b.add(personNotEmptyFormElement, 3);
		b.add(new ActionFormElement(new OrderBaseForm.NewPersonAction()));
		// Each person change overwrites the email, and a null person clears it.
		addDependency($.getPerson(), (person, order) -> person != null ? person.getEmail() : null, $.email);

		// The paid type gets no due date and cannot change status. Other types choose only between
		// open and paid, with no empty entry.
		if (billCreatorType != BillCreator.BillCreatorType.paid) { 
			ComboBoxFormElement<OrderStatus> status = new ComboBoxFormElement<>($.getOrderStatus(), List.of(OrderStatus.open, OrderStatus.paid), ComboBoxFormElement.NO_NULL_STRING);
			b.add("", "", "", "", "", $.dueDate, $.date, status);
		} else {
			b.add("", "", "", "", "", "", $.date, Form.readonly($.getOrderStatus()));
		}
		line(b.toArray());
		
		b = new FormElementList();
		addressFormElement = new OrderAddressFormElement($.address);
		b.add(addressFormElement, 4);
		b.add("", 4);
		StringFormElement noteFormElement = new StringFormElement($.note, 2);
		LisheaneFrontend.setCssClass(noteFormElement.getComponent(), "smallTextarea");
		b.add(noteFormElement, 4);
		line(b.toArray());
	}
	
	@Override
	protected void buildGroupSubject() {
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
