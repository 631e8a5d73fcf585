/*
 * Recomputes a sale's invoiced and paid values from the positions of invoices that refer to its
 * sale positions. The invoiced value sums positions of open, partly paid and paid invoices, while
 * the paid value counts only paid invoices. With an SQL repository one query does this; otherwise
 * invoices are loaded and summed in memory. updateForInvoice runs it once per distinct sale
 * touched by an invoice.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lish.model.sale.Invoice;
import lish.model.sale.Invoice.InvoiceStatus;
import lish.model.sale.InvoicePosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public record SaleInvoiceValuesUpdateTransaction(Integer saleId) implements Transaction<Void> {
	
	public SaleInvoiceValuesUpdateTransaction {
		Objects.requireNonNull(saleId);
	}

	@Override
	public Void execute() {
		BigDecimal valueInvoiced;
		BigDecimal valuePaid;
		if (repository() instanceof SqlRepository sqlRepository) {
			// The three status placeholders are ORed, so the same query serves both sums by
			// binding different statuses.
			String query = "SELECT SUM(ip." + $(InvoicePosition.$.value) + ") FROM " + $(Invoice.class) + " i, " + $(InvoicePosition.class) + " ip, " + $(SalePosition.class) + " sp WHERE ip." + $(InvoicePosition.$.invoice) + " = i.id " +
						"AND ip." + $(InvoicePosition.$.salePosition) + " = sp.id " +
						"AND (i." + $(Invoice.$.status) + " = ? OR i." + $(Invoice.$.status) + " = ? OR i." + $(Invoice.$.status) + " = ?) " + 
						"AND sp." + $(SalePosition.$.sale) + " = ?";
			valueInvoiced = sqlRepository.execute(BigDecimal.class, query, InvoiceStatus.open, InvoiceStatus.partly, InvoiceStatus.paid, saleId);
			// Binding paid to all three placeholders restricts the sum to paid invoices.
			valuePaid = sqlRepository.execute(BigDecimal.class, query, InvoiceStatus.paid, InvoiceStatus.paid, InvoiceStatus.paid, saleId);
		} else {
			// Without SQL this sums the invoice position values in memory, in the same statuses as
			// the query above.
			valueInvoiced = sum(InvoiceStatus.open, InvoiceStatus.partly, InvoiceStatus.paid);
			valuePaid = sum(InvoiceStatus.paid);
		}
		Sale sale = read(Sale.class, saleId);
		// SQL SUM yields null when no row matches, so a missing result becomes zero.
		sale.valueInvoiced = valueInvoiced != null ? valueInvoiced : BigDecimal.ZERO;
		sale.valuePaid = valuePaid != null ? valuePaid : BigDecimal.ZERO;
		repository().update(sale);
		return null;
	}

	private BigDecimal sum(InvoiceStatus... statuses) {
		// Loads every invoice of each given status; positions are filtered to this sale
		// afterwards.
		List<Invoice> invoices = Stream.of(statuses).flatMap(status -> repository().find(Invoice.class, By.field(Invoice.$.status, status)).stream()).toList();
		// only positions belonging to this sale
		Stream<InvoicePosition> invoicePositions = invoices.stream().flatMap(i -> i.positions.stream())
				.filter(ip -> ip.salePosition != null && saleId.equals(ip.salePosition.sale.id));
		return invoicePositions.filter(ip -> ip.value != null).map(ip -> ip.value).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	public static void updateForInvoice(Invoice invoice) {
		// Collected into a set so a sale referenced by several positions is recomputed once.
		Set<Integer> saleIds = invoice.positions.stream().filter(ip -> ip.salePosition != null).map(ip -> ip.salePosition.sale.id).collect(Collectors.toSet());
		saleIds.forEach(saleId -> new SaleInvoiceValuesUpdateTransaction(saleId).execute());
	}
	
}
