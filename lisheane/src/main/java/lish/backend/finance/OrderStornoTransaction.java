/*
 * Cancels an invoice or bill. It finds the order's account transactions of its own transaction
 * type that have no storno record yet, reverses each one dated today, and then refreshes the
 * order's invoice booking.
 */
package lish.backend.finance;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;

import org.minimalj.model.annotation.Comment;
import org.minimalj.transaction.Transaction;

@Comment("Storniert alle Buchungen die eine Order betreffen (Invoice oder Bill) und noch nicht storniert sind")
public record OrderStornoTransaction(AbstractInvoiceOrBill<?, ?>  order) implements Transaction<Void> {
	
	public OrderStornoTransaction {
		Objects.requireNonNull(order);
	}

	@Override
	public Void execute() {
		// The type is written into the SQL text while the order id is bound to the placeholder;
		// the NOT EXISTS clause skips transactions that already have a storno row with the same
		// id.
		String query = "SELECT * FROM " + $(AccountTrx.class) + " at WHERE at." + $(AccountTrx.$.order) + " = ? AND at." + $(AccountTrx.$.type) + " = " + $(order.getAccountTrxType()) + " AND NOT EXISTS (SELECT 1 FROM " + $(AccountStornoTrx.class) + " s WHERE s.id = at.id)";
		// Integer.MAX_VALUE as the row limit means every matching transaction is returned.
		List<AccountTrx> accountTrxs = sqlRepository().find(AccountTrx.class, query, Integer.MAX_VALUE, order.id);
		for (AccountTrx accountTrx : accountTrxs) {
			new AccountStornoTransaction(accountTrx.id, LocalDate.now(), "Stornierung " + order.number).execute();
		}
		AccountInvoiceTransaction.update(repository(), order, true);
		return null;
	}
	
}
