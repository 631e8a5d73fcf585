/*
 * Bill list page built on the generic order table: it can show all bills or, through the second
 * constructor, only those of one person. It replaces the person columns with due date, names and
 * zip/city, and adds an open-value column.
 */
package lish.frontend.purchase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.frontend.finance.BillCreator;
import lish.frontend.order.OrderTablePage;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;

import org.minimalj.frontend.action.ActionGroup;

public class BillTablePage extends OrderTablePage<Bill, BillPosition> {

	public BillTablePage() {
		super(Bill.$);
	}

	public BillTablePage(Person person) {
		super(Bill.$, person);
	}

	@Override
	protected Collection<Object> createPersonColumns() {
		return List.of(
			OrderView.$.dueDate,
			OrderView.$.getNames(),
			OrderView.$.getZipCity()
		);
	}

	@Override
	protected Collection<Object> getAdditionalColumns() {
		ArrayList<Object> columns = new ArrayList<>();
		columns.addAll(super.getAdditionalColumns());
		// The open value is appended after the inherited extra columns, so it is always the last
		// column.
		columns.add(OrderView.$.getValueOpen());
		return columns;
	}

	@Override
	public void addNewOrderAction(ActionGroup actions) {
		// Two separate creation actions are offered, one starting an unpaid bill and one starting
		// a paid bill.
		actions.add(new BillCreator(BillCreator.BillCreatorType.unpaid));
		actions.add(new BillCreator(BillCreator.BillCreatorType.paid));
	}

}
