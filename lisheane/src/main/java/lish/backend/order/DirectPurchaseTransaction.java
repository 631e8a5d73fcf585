/*
 * Saves a purchase that is completed in one step. After the purchase is stored, postProcess books
 * a stock receipt for every position into the purchase's target stock. It then creates and saves a
 * bill copying the positions, links the bill to the purchase and books it in accounting. The paid
 * flag decides whether the bill starts as paid or open, and closed is given as the postcondition
 * status.
 */
package lish.backend.order;

import java.util.Collection;
import java.util.List;

import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.model.order.OrderRef.BillRef;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.Purchase.PurchaseStatus;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Invoice.InvoiceStatus;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.model.ViewUtils;

public class DirectPurchaseTransaction extends SaveOrderTransaction<Purchase, PurchasePosition> {
	private static final long serialVersionUID = 1L;
	
	private final boolean paid;
	/**
	 * Holds one entry per position, each the purchase's toStock, read by index in createStockTrxs;
	 * it relies on the saved purchase keeping the same positions in the same order.
	 */
	private final List<StockRef> stockForPosition;
	
	public DirectPurchaseTransaction(Purchase purchase, boolean paid) {
		super(purchase);
		this.paid = paid;
		stockForPosition = purchase.positions.stream().map(p -> purchase.toStock).toList();
	}
	
	@Override
	protected Collection<PurchaseStatus> getPostconditionStatus() {
		return List.of(PurchaseStatus.closed);
	}
	
	@Override
	protected Purchase postProcess(Purchase dbo, Object id) {
		Purchase purchase = super.postProcess(dbo, id);
		
		createStockTrxs(purchase, stockForPosition);
		
		Bill bill = createBill(purchase, paid);
		new AccountInvoiceTransaction<>(bill).execute();
		
		return purchase;
	}
	
	private void createStockTrxs(Purchase purchase, List<StockRef> stockForPosition) {
		for (int i=0; i<purchase.positions.size(); i++) {
			PurchasePosition purchasePosition = purchase.positions.get(i);
			StockRef stock = stockForPosition.get(i);
			
			StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
			stockTrxTransaction.type = StockTrxType.purchase;
			stockTrxTransaction.toArticle = purchasePosition.article;
			stockTrxTransaction.toQty = purchasePosition.qty;
			stockTrxTransaction.toStock = stock;
			// A position with a specificId books against the article charge with that id; only the
			// id is set.
			if (purchasePosition.specificId != null) {
				stockTrxTransaction.articleCharge = new ArticleCharge();
				stockTrxTransaction.articleCharge.id = purchasePosition.specificId;
			}
			stockTrxTransaction.purchasePosition = purchasePosition;
			stockTrxTransaction.execute();
		}
	}
	
	public static Bill createBill(Purchase purchase, boolean paid) {
		Bill bill = new Bill();
		bill.init();
		bill.from(purchase);
		bill.date = purchase.date;
		bill.status = paid ? InvoiceStatus.paid : InvoiceStatus.open;
		for (PurchasePosition purchasePosition : purchase.positions) {
			BillPosition billPosition = new BillPosition();
			billPosition.bill = bill;
			billPosition.copy(purchasePosition);
			bill.positions.add(billPosition);
		}
		// The bill is saved through the generic order save before its reference is stored on the
		// purchase, which is then updated directly in the repository.
		Bill result = (new SaveOrderTransaction<Bill, BillPosition>(bill)).execute();
		purchase.bill = ViewUtils.view(result, new BillRef());
		Backend.getInstance().getRepository().update(purchase);
		
		return result;
	}

}
