/*
 * Models a dunning reminder as an order base whose ReminderPosition lines each point at an invoice
 * and its open value, and not at an article. Its ReminderStatus is translated to and from the
 * shared OrderStatus through MAP_REMINDER_STATUS. On the key object $, getOrderStatus and
 * getPosition return method keys, so these derived values can be addressed like fields. Each
 * reminder has a customer and a dunning level and is shown on an OrderBasePage together with its
 * related orders.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.order.OrderBasePage;
import lish.model.finance.DunningLevel;
import lish.model.order.OrderBase;
import lish.model.order.OrderRef;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.Position;
import lish.model.order.PositionBase;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;

/**
 * Reminder to a customer for the open invoices listed in its positions.
 */
public class Reminder extends OrderBase<Reminder, Reminder.ReminderPosition> {

	/**
	 * Key object from Keys.of; getKeys and getStatusKey hand it out, and getOrderStatus tests for
	 * it to decide between a method key and a real value.
	 */
	public static final Reminder $ = Keys.of(Reminder.class);

	public static enum ReminderStatus {
		draft, open, replaced, paid, cancelled
	}

	@NotEmpty
	public ReminderStatus status = ReminderStatus.draft;

	public PersonView customer;

	@NotEmpty
	public DunningLevel dunningLevel = DunningLevel.paymentReminder;

	@Decimal(2)
	public BigDecimal value;

	@Override
	public Reminder getKeys() {
		return $;
	}

	@Override
	public ReminderPosition getPositionKeys() {
		return ReminderPosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public OrderStatus getOrderStatus() {
		// On the key object a method key named orderStatus is returned; on a real reminder its
		// ReminderStatus is mapped to the shared OrderStatus.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "orderStatus");
		} else {
			return OrderStatus.get(status);
		}
	}

	@Override
	public void setOrderStatus(OrderStatus status) {
		// The shared status is turned back into a ReminderStatus through the MAP_REMINDER_STATUS
		// mapping.
		this.status = OrderStatus.set(status, OrderStatus.MAP_REMINDER_STATUS);
	}

	@Override
	public PersonView getPerson() {
		return customer;
	}

	@Override
	public void setPerson(PersonView person) {
		// Only the customer is set here; unlike Offer.setPerson, no tariff is taken over from it.
		this.customer = person;
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}

	@Override
	public AbstractOrderEditor<Reminder, ReminderPosition> createEditor() {
		return null;
	}

	@Override
	public OrderBasePage<Reminder, ReminderPosition> createPage(List<OrderView> relatedOrders) {
		// The page is built from this reminder and the related orders handed in by the caller.
		return new OrderBasePage<>(this, relatedOrders);
	}

	/**
	 * An invoice reminded with its open value.
	 */
	public static class ReminderPosition extends PositionBase<ReminderPosition, Reminder> {

		/**
		 * Key object of the position; getKeys returns it, and getPosition tests for it.
		 */
		public static final ReminderPosition $ = Keys.of(ReminderPosition.class);

		/**
		 * Back reference to the owning reminder, read by getOrder and written by setOrder.
		 */
		@NotEmpty
		public Reminder reminder;

		@NotEmpty
		public OrderRef.InvoiceRef invoice;

		@Decimal(2)
		public BigDecimal valueOpen;

		@Override
		public ReminderPosition getKeys() {
			return $;
		}

		@Override
		public ReminderPosition getPosition() {
			// On the key object a method key named position is returned; a real position returns
			// itself.
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "position");
			} else {
				return this;
			}
		}

		@Override
		public Reminder getOrder() {
			return reminder;
		}

		@Override
		public void setOrder(Reminder reminder) {
			this.reminder = reminder;
		}

		@Override
		public Position.PositionArticle getArticle() {
			// A reminder position points at an invoice and not at an article, so it reports no
			// article.
			return null;
		}
	}
}
