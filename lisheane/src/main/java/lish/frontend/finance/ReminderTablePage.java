/*
 * Lists the reminders through the generic order table, replacing its default extra columns with
 * the dunning level and the reminded value.
 */
package lish.frontend.finance;

import java.util.Collection;
import java.util.List;

import lish.frontend.order.OrderTablePage;
import lish.model.order.OrderView;
import lish.model.sale.Reminder;

/**
 * The reminders with customer, reminded value and dunning level.
 */
public class ReminderTablePage extends OrderTablePage<Reminder, Reminder.ReminderPosition> {

	public ReminderTablePage() {
		super(Reminder.$);
	}

	@Override
	protected Collection<Object> getAdditionalColumns() {
		return List.of(OrderView.$.dunningLevel, OrderView.$.value);
	}
}
