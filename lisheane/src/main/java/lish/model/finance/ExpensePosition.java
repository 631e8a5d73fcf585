/*
 * ExpensePosition is one line of an Expense. It links back to its expense through the expense
 * field, which getOrder and setOrder read and write, and it carries no article.
 */
package lish.model.finance;

import lish.model.order.Position;
import lish.model.order.PositionBase;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

public class ExpensePosition extends PositionBase<ExpensePosition, Expense> {

	public static final ExpensePosition $ = Keys.of(ExpensePosition.class);
	
	@Override
	public ExpensePosition getKeys() {
		return $;
	}

	@Override
	public ExpensePosition getPosition() {
		// On the key object, this returns a method key named position; on any other instance the
		// position is the object itself.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "position");
		return this;
	}

	@Override
	public Position.PositionArticle getArticle() {
		return null;
	}

	@Override
	public Expense getOrder() {
		return expense;
	}

	@Override
	public void setOrder(Expense order) {
		this.expense = order;
	}

	// database model and view fields
	
	@NotEmpty
	public Expense expense;

}
