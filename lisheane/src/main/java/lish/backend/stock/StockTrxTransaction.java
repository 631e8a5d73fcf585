package lish.backend.stock;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.model.article.Article;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.SalePosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Books a stock transaction and keeps the quantities in step: the from quantity leaves the from
 * stock, the to quantity enters the to stock. An inventory replaces the quantity in the stock by
 * the counted one (the to quantity); the quantity it had before is booked as from quantity.
 */
public class StockTrxTransaction implements Transaction<StockTrx> {
	private static final long serialVersionUID = 1L;

	public StockTrxType type;

	public Stock.StockRef fromStock;

	public Article.ArticleRef fromArticle;

	public BigDecimal fromQty;

	public Stock.StockRef toStock;

	public Article.ArticleRef toArticle;

	public BigDecimal toQty;

	public ArticleCharge articleCharge;

	public SalePosition salePosition;

	public PurchasePosition purchasePosition;

	/**
	 * An inventory that sets the quantity of the stock row to the one given there. The caller sets
	 * the articles.
	 */
	public static StockTrxTransaction from(StockQty stockQty) {
		StockTrxTransaction trx = new StockTrxTransaction();
		trx.type = StockTrxType.inventory;
		trx.fromStock = trx.toStock = stockQty.stock;
		trx.articleCharge = stockQty.articleCharge;
		trx.toQty = stockQty.qty;
		return trx;
	}

	@Override
	public StockTrx execute() {
		if (type == StockTrxType.inventory) {
			// The old quantity is taken before anything is booked: 10 stored and 7 counted books
			// -10 and then +7, leaving 7.
			StockQty stockQty = findStockQty(fromArticle, fromStock);
			// Without a stock row the old quantity counts as zero.
			fromQty = stockQty != null ? stockQty.qty : BigDecimal.ZERO;
		}
		StockTrx trx = new StockTrx();
		trx.date = LocalDate.now();
		trx.type = type;
		trx.fromStock = fromStock;
		trx.fromArticle = fromArticle;
		trx.fromQty = fromQty;
		trx.toStock = toStock;
		trx.toArticle = toArticle;
		trx.toQty = toQty;
		trx.articleCharge = articleCharge;
		trx.salePosition = salePosition;
		trx.purchasePosition = purchasePosition;
		trx.id = (Integer) insert(trx);

		// For an inventory both sides hit the same row, which first drops to zero and then takes
		// the counted quantity.
		if (fromQty != null) {
			book(fromArticle, fromStock, fromQty.negate());
		}
		book(toArticle, toStock, toQty);
		return trx;
	}

	private void book(Article.ArticleRef article, Stock.StockRef stock, BigDecimal qty) {
		// A side without article, stock or quantity is skipped, so a transaction may move stock on
		// one side only.
		if (article == null || stock == null || qty == null) {
			return;
		}
		StockQty stockQty = findStockQty(article, stock);
		if (stockQty == null) {
			stockQty = new StockQty();
			stockQty.article = article;
			stockQty.stock = stock;
			// A new row takes the charge of this transaction, the same charge the lookup matched
			// on.
			stockQty.articleCharge = articleCharge;
			stockQty.qty = qty;
			insert(stockQty);
		} else {
			// A row without a quantity yet takes the booked quantity as it is.
			stockQty.qty = stockQty.qty != null ? stockQty.qty.add(qty) : qty;
			update(stockQty);
		}
	}

	private StockQty findStockQty(Article.ArticleRef article, Stock.StockRef stock) {
		// Article, stock and charge must all match; with several matching rows only the first is
		// changed.
		List<StockQty> stockQtys = find(StockQty.class, By.field(StockQty.$.article, article).and(By.field(StockQty.$.stock, stock)).and(By.field(StockQty.$.articleCharge, articleCharge)));
		return stockQtys.isEmpty() ? null : stockQtys.get(0);
	}
}
