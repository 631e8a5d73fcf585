/*
 * Builds the detail view of one article in a single read-committed transaction: a twelve-month
 * sales history, the latest sale and purchase positions, the stock quantity list and the full
 * article record. The monthly history and both order lists are read with SQL strings whose table
 * and column names come from model keys through $(...). The stock list comes from
 * StockQtyViewLoader and the article from a plain read. One query builder serves both order lists,
 * switching tables, statuses and result columns between sale and purchase.
 */
package lish.backend.article;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.backend.stock.StockQtyViewLoader;
import lish.model.article.Article;
import lish.model.article.ArticleDetailView;
import lish.model.article.ArticleDetailView.ArticeDetailOrder;
import lish.model.article.ArticleDetailView.ArticeDetailSaleMonthly;
import lish.model.article.ArticleView;
import lish.model.order.Order;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Purchase;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;

@Isolation(Isolation.Level.READ_COMMITTED)
public class ArticleDetailLoader implements Transaction<ArticleDetailView> {
	private static final long serialVersionUID = 1L;

	private final ArticleView article;

	public ArticleDetailLoader(ArticleView article) {
		this.article = article;
	}

	@Override
	public ArticleDetailView execute() {
		ArticleDetailView articleDetail = new ArticleDetailView();

		articleDetail.monthlySales = loadSales();

		articleDetail.sales = loadOrders(Sale.$);
		articleDetail.purchases = loadOrders(Purchase.$);
		articleDetail.stockQtyList = new StockQtyViewLoader(article.articleId).execute();
		// The constructor only holds an ArticleView, so the full Article record is read here by
		// its id.
		articleDetail.article = read(Article.class, article.articleId);
		return articleDetail;
	}

	private List<ArticeDetailSaleMonthly> loadSales() {
		// Sums the sold quantity per calendar month for this article, leaving out draft and
		// cancelled sales, newest month first.
		String sql = "SELECT DATE_TRUNC('month', " + $(Sale.$.date) + ") AS " + $(ArticeDetailSaleMonthly.$.month) + ", SUM(" + $(SalePosition.$.qty) + ") AS " + $(ArticeDetailSaleMonthly.$.qty) //
				+ " FROM " + $(SalePosition.class) + " sp, " + $(Sale.class) + " s" //
				+ " WHERE " + $(SalePosition.$.sale) + " = s.id" //
				+ " AND " + $(Sale.$.status) + " <> ?" //
				+ " AND " + $(Sale.$.status) + " <> ?" //
				+ " AND " + $(SalePosition.$.article) + " = ?" //
				+ " AND s." + $(Sale.$.date) + " >= ?" //
				+ " GROUP BY DATE_TRUNC('month', " + $(Sale.$.date) + ")" //
				+ " ORDER BY 1 DESC, 2 DESC";
		// If today is in month M, the query starts on the first day of month M-13.
		LocalDate fromDate = LocalDate.now().minusMonths(13).withDayOfMonth(1);
		List<Object> params = List.of(Sale.SaleStatus.draft, Sale.SaleStatus.cancelled, article.articleId, fromDate);
		// At most 13 rows are fetched.
		List<ArticeDetailSaleMonthly> existingSales = sqlRepository().find(ArticeDetailSaleMonthly.class, sql, 13, params.toArray());

		// The result always has exactly 12 entries, current month first; a month with no matching
		// row gets a zero quantity.
		List<ArticeDetailSaleMonthly> sales = new ArrayList<>(12);
		for (int i = 0; i < 12; i++) {
			LocalDate month = LocalDate.now().minusMonths(i).withDayOfMonth(1);
			// The match uses equals on LocalDate, so a month only matches if the truncated SQL
			// month maps to the first day of that month.
			Optional<ArticeDetailSaleMonthly> existingSale = existingSales.stream().filter(s -> s.month.equals(month)).findFirst();
			sales.add(existingSale.orElseGet(() -> {
				ArticeDetailSaleMonthly sale = new ArticeDetailSaleMonthly();
				sale.month = month;
				sale.qty = BigDecimal.ZERO;
				return sale;
			}));
		}
		return sales;
	}

	/**
	 * orderKeys is Sale.$ or Purchase.$; its class, its position keys and its person key choose
	 * the tables and columns that get joined.
	 */
	private List<ArticeDetailOrder> loadOrders(Order<?, ?> orderKeys) {
		Position positionKeys = orderKeys.getPositionKeys();
		PersonView personKeys = orderKeys.getPerson();
		// Sales and purchases keep status in different fields, so the matching key is chosen here
		// and used for both the result column and the filters.
		Object statusKey = orderKeys instanceof Sale ? Sale.$.status : Purchase.$.status;
		String sql = "SELECT p.id, " + $(orderKeys.date) + " AS " + $(ArticeDetailOrder.$.date) + ", " + $(positionKeys.qty) + " AS " + $(ArticeDetailOrder.$.qty) //
				+ ", " + $(Person.$.isCompany) + " AS " + $(ArticeDetailOrder.$.isCompany) //
				+ ", " + $(Person.$.name) + " AS " + $(ArticeDetailOrder.$.name) //
				+ ", " + $(Person.$.firstName) + " AS " + $(ArticeDetailOrder.$.firstName) //
				+ ", " + "p." + $(statusKey) + " AS " + (orderKeys instanceof Sale ? $(ArticeDetailOrder.$.saleStatus) : $(ArticeDetailOrder.$.purchaseStatus)) //
				+ " FROM " + $(positionKeys.getClass()) + " pp LEFT JOIN " + $(orderKeys.getClass()) + " p ON pp." + $(positionKeys.getOrder()) + " = p.id" //
				+ " LEFT JOIN " + $(Person.class) + " pe ON p." + $(personKeys) + " = pe.id" //
				+ " WHERE p." + $(statusKey) + " <> ?" //
				+ " AND p." + $(statusKey) + " <> ?" //
				+ " AND " + $(positionKeys.article) + " = ?" //
				+ " AND p." + $(orderKeys.date) + " >= ?" //
				+ " ORDER BY 1 DESC";
		// Positions of orders dated within the last two years from today are included.
		LocalDate fromDate = LocalDate.now().minusYears(2);
		List<Object> params;
		// Each order type excludes its own draft and cancelled status values.
		if (orderKeys instanceof Sale) {
			params = List.of(Sale.SaleStatus.draft, Sale.SaleStatus.cancelled, article.articleId, fromDate);
		} else {
			params = List.of(Purchase.PurchaseStatus.draft, Purchase.PurchaseStatus.cancelled, article.articleId, fromDate);
		}
		// At most 6 rows are returned, highest order id first, since the query orders by its first
		// column.
		return sqlRepository().find(ArticeDetailOrder.class, sql, 6, params.toArray());
	}

}
