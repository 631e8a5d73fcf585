/*
 * Saves a sale that is completed in one step. After storing it, postProcess books stock
 * withdrawals for positions that have a selected stock, sets the given account on the sale,
 * creates the invoice and returns the sale read anew.
 */
package lish.backend.order;

import java.util.Collection;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.sale.InvoiceCreator.InvoiceCreatorTransaction;
import lish.model.finance.Account;
import lish.model.sale.Sale;
import lish.model.sale.Sale.SaleStatus;
import lish.model.sale.SalePosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Selection;

public class DirectSaleTransaction extends SaveOrderTransaction<Sale, SalePosition> {
	private static final long serialVersionUID = 1L;
	
	private final List<StockRef> stockForPosition;
	private final Account account;
	
	public DirectSaleTransaction(Sale sale, Account account) {
		super(sale);
		// Taken from each position's stock selection at construction; a position with no selection
		// or no selected value gets null, keeping one entry per position by index.
		stockForPosition = sale.positions.stream().map(p -> p.stockQtySelection != null && p.stockQtySelection.selectedValue != null ? p.stockQtySelection.selectedValue.stock : null).toList();
		this.account = account;
	}
	
	@Override
	protected Collection<SaleStatus> getPostconditionStatus() {
		return List.of(SaleStatus.closed);
	}
	
	@Override
	protected Sale postProcess(Sale sale, Object id) {
		sale = super.postProcess(sale, id);
		
		createStockTrxs(sale, stockForPosition);
		
		sale.account = new Selection<>(account);
		(new InvoiceCreatorTransaction(sale)).execute();
		
		// Reread so the returned sale reflects what invoice creation stored.
		sale = read(Sale.class, sale.id);
		return sale;
	}
	
	private void createStockTrxs(Sale sale, List<StockRef> stockForPosition) {
		for (int i=0; i<sale.positions.size(); i++) {
			SalePosition salePosition = sale.positions.get(i);
			StockRef stock = stockForPosition.get(i);
			// Positions without a selected stock get no stock transaction.
			if (stock != null) {
				StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
				stockTrxTransaction.type = StockTrxType.sale;
				stockTrxTransaction.fromArticle = salePosition.article;
				stockTrxTransaction.fromQty = salePosition.qty;
				stockTrxTransaction.fromStock = stock;
				// specificId identifies the article charge to withdraw from; only its id is set.
				if (salePosition.specificId != null) {
					stockTrxTransaction.articleCharge = new ArticleCharge();
					stockTrxTransaction.articleCharge.id = salePosition.specificId;
				}
				stockTrxTransaction.salePosition = salePosition;
				stockTrxTransaction.execute();
			}
		}
	}
}
