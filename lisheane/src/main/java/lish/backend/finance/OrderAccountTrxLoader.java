/*
 * Loads the account transactions booked against one order, matched on the order id. For an invoice
 * it returns those of type invoice or invoicePayment, and for a bill those of type bill or
 * billPayment.
 */
package lish.backend.finance;

import java.util.List;

import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrx.AccountTrxType;
import lish.model.order.OrderBase;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;

public record OrderAccountTrxLoader(ClassHolder<? extends OrderBase<?, ?>> classHolder, Integer id) implements Transaction<List<AccountTrx>> {

	@Override
    public List<AccountTrx> execute() {
		Class<?> clazz = classHolder.getClazz();
        // Classes are compared by identity, so a subclass of Invoice or Bill falls through to the
        // empty list.
        if (clazz == Invoice.class) {
        	return find(AccountTrx.class, 
        			By.field(AccountTrx.$.order, id).and(
        					By.field(AccountTrx.$.type, AccountTrxType.invoice).or(By.field(AccountTrx.$.type, AccountTrxType.invoicePayment))
        			)
        	);
        } else if (clazz == Bill.class) {
        	return find(AccountTrx.class, 
        			By.field(AccountTrx.$.order, id).and(
        					By.field(AccountTrx.$.type, AccountTrxType.bill).or(By.field(AccountTrx.$.type, AccountTrxType.billPayment))
        			)
        	);
        } else {
        	// Any other order class yields an empty, immutable list.
        	return List.of();
        }
    }

}
