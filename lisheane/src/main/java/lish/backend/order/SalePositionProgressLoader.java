/*
 * Computes, for each position of one sale, the quantity invoiced and the quantity delivered. On a
 * SqlRepository one query left-joins two grouped subqueries onto the sale positions; otherwise it
 * reads the sale and sums matching positions in memory. Positions of cancelled invoices are left
 * out, and only closed deliveries count.
 */
package lish.backend.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;
import lish.model.sale.PositionQtyView;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public class SalePositionProgressLoader implements Transaction<List<PositionQtyView>> {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the id is kept, so the sale is reread when the transaction runs.
	 */
	private final Integer saleId;
	
	public SalePositionProgressLoader(Sale sale) {
		this.saleId = sale.id;
	}
	
	@Override
	public List<PositionQtyView> execute() {
		if (repository() instanceof SqlRepository) {
			List<Object> parameters = new ArrayList<>();
			
			// Sums invoiced quantity per sale position over invoices whose status is not
			// cancelled.
			String invoiceQtySelect = "SELECT ip." + $(InvoicePosition.$.salePosition) + ", SUM(ip.QTY) AS " + $(PositionQtyView.$.qtyInvoiced) + " FROM " + $(InvoicePosition.class) + " ip, " + $(Invoice.class) + " i WHERE ip." + $(InvoicePosition.$.invoice) + " = i.ID AND i." +  $(Invoice.$.status) + " <> ? GROUP BY ip." + $(InvoicePosition.$.salePosition);
			// Parameters follow placeholder order in the final query: invoice status, delivery
			// status, then sale id.
			parameters.add(Invoice.InvoiceStatus.cancelled);
			
			String deliveryQtySelect = "SELECT dp." + $(DeliveryPosition.$.salePosition) + ", SUM(dp.QTY) AS " + $(PositionQtyView.$.qtyDelivered) + " FROM " + $(DeliveryPosition.class) + " dp, " + $(Delivery.class) + " d WHERE dp." + $(DeliveryPosition.$.delivery) + " = d.ID AND d." +  $(Delivery.$.status) + " = ? GROUP BY dp." + $(DeliveryPosition.$.salePosition);
			parameters.add(Delivery.DeliveryStatus.closed);

			// The left joins keep positions with no invoice or delivery, whose sums are then null
			// in this path.
			String query = "SELECT sp.ID as " + $(PositionQtyView.$.positionId) + ", " + $(PositionQtyView.$.qtyInvoiced) + ", " + $(PositionQtyView.$.qtyDelivered) +
					" FROM " + $(SalePosition.class) + " sp LEFT JOIN (" + invoiceQtySelect + ") i ON i." + $(InvoicePosition.$.salePosition) + " = sp.id LEFT JOIN (" + deliveryQtySelect + ") d ON d." + $(DeliveryPosition.$.salePosition) + " = sp.id" +
					" WHERE sp." + $(SalePosition.$.sale) + " = ?";
			parameters.add(saleId);

			// At most 20000 rows are read.
			return ((SqlRepository) repository()).find(PositionQtyView.class, query, 20000, parameters.toArray());
		}
		// The fallback runs one invoice and one delivery lookup per sale position.
		Sale sale = repository().read(Sale.class, saleId);
		ArrayList<PositionQtyView> result = new ArrayList<>(sale.positions.size());
		for (SalePosition salePosition : sale.positions) {
			PositionQtyView view = new PositionQtyView();
			view.positionId = salePosition.id;

			List<InvoicePosition> invoicePositions = repository().find(InvoicePosition.class, By.field(InvoicePosition.$.salePosition, salePosition));
			// Reducing from zero gives zero for a position with no invoice positions.
			view.qtyInvoiced = invoicePositions.stream()
					.filter(invoicePosition -> invoicePosition.invoice.status != Invoice.InvoiceStatus.cancelled)
					.map(invoicePosition -> invoicePosition.qty)
					.reduce(BigDecimal.ZERO, BigDecimal::add);

			List<DeliveryPosition> deliveryPositions = repository().find(DeliveryPosition.class, By.field(DeliveryPosition.$.salePosition, salePosition));
			view.qtyDelivered = deliveryPositions.stream()
				.filter(deliveryPosition -> deliveryPosition.delivery.status == Delivery.DeliveryStatus.closed)
				.map(deliveryPosition -> deliveryPosition.qty)
				.reduce(BigDecimal.ZERO, BigDecimal::add);

			result.add(view);
		}
		return result;
	}

}
