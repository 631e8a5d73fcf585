package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.model.purchase.Purchase;
import lish.model.sale.Sale;
import lish.model.stock.StockQty;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;

/**
 * Figures shown beside an article: sales per month, latest sales and purchases, stock.
 */
public class ArticleDetailView {

	public static final ArticleDetailView $ = Keys.of(ArticleDetailView.class);

	public Article article;

	/**
	 * All variants of the article, set by the page from the ArticleView.
	 */
	public List<Article> variants;

	public List<ArticeDetailSaleMonthly> monthlySales;

	public List<ArticeDetailOrder> sales;

	public List<ArticeDetailOrder> purchases;

	public List<StockQty> stockQtyList;

	/**
	 * A sale or purchase containing the article.
	 */
	public static class ArticeDetailOrder {

		public static final ArticeDetailOrder $ = Keys.of(ArticeDetailOrder.class);

		public Integer id;

		public LocalDate date;

		/**
		 * Up to three decimals; whole quantities show without any.
		 */
		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal qty;

		public Boolean isCompany;

		@Size(255)
		public String name;

		@Size(255)
		public String firstName;

		/**
		 * The same row type serves sales and purchases, so it carries a status field for each
		 * kind.
		 */
		public Sale.SaleStatus saleStatus;

		public Purchase.PurchaseStatus purchaseStatus;
	}

	/**
	 * Quantity sold in one month; month is the first day of that month.
	 */
	public static class ArticeDetailSaleMonthly {

		public static final ArticeDetailSaleMonthly $ = Keys.of(ArticeDetailSaleMonthly.class);

		public LocalDate month;

		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal qty;
	}
}
