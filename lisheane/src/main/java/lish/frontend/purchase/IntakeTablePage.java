/*
 * Intake list page built on the generic order table, showing only names as person columns. Its
 * new-order menu offers a direct purchase, a production editor for intakes started with an empty
 * list, and then a separator.
 */
package lish.frontend.purchase;

import java.util.Collection;
import java.util.List;

import lish.frontend.article.ProductionsEditor;
import lish.frontend.order.OrderTablePage;
import lish.model.order.OrderView;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.stock.StockTrxType;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;

public class IntakeTablePage extends OrderTablePage<Intake, IntakePosition> {

	public IntakeTablePage() {
		super(Intake.$);
	}
	
	@Override
	protected Collection<Object> createPersonColumns() {
		return List.of(OrderView.$.getNames());
	}
	
	@Override
	public List<Action> getTableActions() {
		return super.getTableActions();
	}

	@Override
	public void addNewOrderAction(ActionGroup actions) {
		// A direct purchase started here has no preset article.
		actions.add(new DirectPurchaseCreator());
		actions.add(new ProductionsEditor(List.of(), StockTrxType.intake));
		actions.addSeparator();
	}

}
