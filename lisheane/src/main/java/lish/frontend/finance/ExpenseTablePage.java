/*
 * Lists Expense orders, either all of them or those of one person, and the empty override leaves
 * out the new-order action.
 */
package lish.frontend.finance;

import lish.frontend.order.OrderTablePage;
import lish.model.finance.Expense;
import lish.model.finance.ExpensePosition;
import lish.model.person.Person;

import org.minimalj.frontend.action.ActionGroup;

public class ExpenseTablePage extends OrderTablePage<Expense, ExpensePosition> {

	public ExpenseTablePage() {
		super(Expense.$);
	}
	
	public ExpenseTablePage(Person person) {
		super(Expense.$, person);
	}
	
	@Override
	public void addNewOrderAction(ActionGroup actions) {
	}
}
