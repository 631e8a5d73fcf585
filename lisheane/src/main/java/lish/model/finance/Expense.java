/*
 * Expense is an order whose lines are ExpensePosition objects and whose counterparty is kept in
 * the supplier field. Its status is stored as an Invoice.InvoiceStatus, which defaults to paid,
 * and is converted to and from OrderStatus through the invoice status mapping.
 */
package lish.model.finance;

import java.util.List;

import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.order.OrderBasePage;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Invoice;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;

public class Expense extends OrderBase<Expense, ExpensePosition> {

	public static final Expense $ = Keys.of(Expense.class);

	@Override
	public Expense getKeys() {
		return $;
	}

	@Override
	public OrderStatus getOrderStatus() {
		// On the key object $, this returns a method key named orderStatus instead of reading the
		// field, so the derived property can be referenced like a field.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "orderStatus");
		return OrderStatus.get(status);
	}

	@Override
	public void setOrderStatus(OrderStatus orderStatus) {
		// The shared invoice mapping converts the value, so the stored field always holds an
		// InvoiceStatus.
		status = OrderStatus.<Invoice.InvoiceStatus>set(orderStatus, OrderStatus.MAP_INVOICE_STATUS);
	}
	
	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public ExpensePosition getPositionKeys() {
		return ExpensePosition.$;
	}

	@Override
	public OrderBasePage<Expense, ExpensePosition> createPage(List<OrderView> allOrders) {
		return null;
	}

	@Override
	public AbstractOrderEditor<Expense, ExpensePosition> createEditor() {
		return null;
	}

	// database model and view fields
	
	@NotEmpty
	public Invoice.InvoiceStatus status = Invoice.InvoiceStatus.paid;
	
	public PersonView supplier;

	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}
	
	@Override
	public PersonView getPerson() {
		// The person of this order is the supplier, so reading and writing the person goes through
		// that field.
		return supplier;
	}
	
	@Override
	public void setPerson(PersonView person) {
		this.supplier = person;
	}

}
