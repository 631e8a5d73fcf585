package lish.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import lish.model.article.Article;
import lish.model.stock.StockQty;
import lish.report.SaleAbcReportPage.AbcReportItem;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.transaction.Transaction;

/**
 * The articles in stock ranked by their stock value (quantity in all stocks times purchase price,
 * the sales price where there is no purchase price): those making up the first 80 percent of the
 * value are class A, the next 15 percent class B, the rest class C.
 */
public class StockAbcReportPage extends TablePage<AbcReportItem> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { AbcReportItem.$.rank, AbcReportItem.$.name, AbcReportItem.$.qty, AbcReportItem.$.value, AbcReportItem.$.share, AbcReportItem.$.cumulativeShare, AbcReportItem.$.abc };
	}

	@Override
	protected List<AbcReportItem> load() {
		// Loads every article with stock on each refresh; this page has no filter.
		List<StockValueItem> stockValues = Backend.execute(new StockValueLoader());
		List<AbcReportItem> items = stockValues.stream().map(stockValue -> {
			AbcReportItem item = new AbcReportItem();
			item.name = Rendering.toString(stockValue.article);
			item.qty = stockValue.qty;
			// The product from SQL is rounded half up to two decimals, e.g. 2.5 × 3.33 = 8.325
			// gives 8.33, so totals and shares use the amounts shown.
			item.value = stockValue.value != null ? stockValue.value.setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
			return item;
		}).toList();
		return SaleAbcReportPage.classify(items);
	}

	/**
	 * The quantity of an article in all stocks and its value.
	 */
	public static class StockValueItem {
		public static final StockValueItem $ = Keys.of(StockValueItem.class);

		public Article.ArticleRef article;

		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal qty;

		@Decimal(2)
		public BigDecimal value;
	}

	/**
	 * The articles with a positive quantity summed over all stocks, with the value of that
	 * quantity.
	 */
	public static class StockValueLoader implements Transaction<List<StockValueItem>> {
		private static final long serialVersionUID = 1L;

		@Override
		public List<StockValueItem> execute() {
			String qty = "SUM(sq." + $(StockQty.$.qty) + ")";
			// Purchase price first, then the sales price, else 0; an article with neither gets
			// value 0 and so class C.
			String price = "COALESCE(a." + $(Article.$.purchasePrice) + ", a." + $(Article.$.price) + ", 0)";
			String query = "SELECT sq." + $(StockQty.$.article) + " AS " + $(StockValueItem.$.article) + ", " + qty + " AS " + $(StockValueItem.$.qty)
					+ ", " + qty + " * " + price + " AS " + $(StockValueItem.$.value)
					+ " FROM " + $(StockQty.class) + " sq JOIN " + $(Article.class) + " a ON sq." + $(StockQty.$.article) + " = a.id"
					+ " GROUP BY sq." + $(StockQty.$.article) + ", a." + $(Article.$.purchasePrice) + ", a." + $(Article.$.price)
					+ " HAVING " + qty + " > ?";
			return sqlRepository().find(StockValueItem.class, query, Integer.MAX_VALUE, BigDecimal.ZERO);
		}
	}
}
