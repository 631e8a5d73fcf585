/*
 * Turns the stored emails of one sale into order view rows of the related-email kind. The sale id
 * is taken when the loader is built, and the emails are found by order type Sale together with
 * that id.
 */
package lish.backend.order;

import java.util.List;

import lish.model.order.Email;
import lish.model.order.OrderView;
import lish.model.sale.Sale;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * The emails sent for a sale, as rows among its related orders.
 */
public class EmailLoader implements Transaction<List<OrderView>> {
	private static final long serialVersionUID = 1L;

	private final Integer saleId;

	public EmailLoader(Sale sale) {
		this.saleId = sale.id;
	}

	@Override
	public List<OrderView> execute() {
		// A sale without id gives an empty list without running the query.
		if (saleId == null) {
			return List.of();
		}
		List<Email> emails = find(Email.class, By.field(Email.$.orderType, OrderView.OrderType.Sale).and(By.field(Email.$.orderId, saleId)));
		return emails.stream().map(email -> {
			OrderView view = new OrderView.RelatedEmail();
			view.id = email.id;
			// The recipient fills both the number and the address column of the row.
			view.number = email.recipient;
			view.subject = email.subject;
			view.address = email.recipient;
			view.value = email.value;
			view.lastUpdate = email.createDate;
			// createDate is a date-time: its day goes to date and the full value to lastUpdate,
			// and a missing one leaves both null.
			view.date = email.createDate != null ? email.createDate.toLocalDate() : null;
			return view;
		}).toList();
	}
}
