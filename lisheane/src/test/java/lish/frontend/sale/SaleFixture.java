package lish.frontend.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.backend.common.NextNumberTransaction;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.article.ArticleView;
import lish.model.common.Numbering;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.sale.Sale;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

/**
 * Customers, articles with opening stock and new sales as the web application makes them.
 */
public class SaleFixture {

	/**
	 * First name and name together serve as the number.
	 */
	public static Person customer(String firstName, String name, String zip, String city) {
		Person person = new Person();
		person.number = firstName + " " + name;
		person.firstName = firstName;
		person.name = name;
		person.address.names = firstName + " " + name;
		person.address.country = "CH";
		person.address.street = "Hauptstrasse 1";
		person.address.zip = zip;
		person.address.city = city;
		person.isCustomer = true;
		return Backend.save(person);
	}

	/**
	 * An article as the article creator saves it, with its opening stock in the first stock.
	 */
	public static Article article(String name, String price, int stockQty) {
		ArticleView view = new ArticleView();
		view.articleBase = new ArticleBase();
		view.articleBase.articleUnit = ArticleUnit.piece();
		view.articleBase.vatType = Settings.get().defaultVatType;
		Article article = new Article();
		// A temporary id from the decreasing counter, so the stock row can refer to the article
		// before it is saved.
		article.id = Article.NEXT_TEMP_ID.getAndDecrement();
		article.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.article));
		article.articleBase = view.articleBase;
		article.name = name;
		article.price = new BigDecimal(price);
		article.stockQty = new Article.ArticleStockQty();
		StockQty qty = new StockQty();
		qty.article = Article.ArticleRef.of(article);
		// The opening stock goes into the first active stock.
		qty.stock = Stock.StockRef.getActives(Stock.StockType.stock).get(0);
		qty.qty = new BigDecimal(stockQty);
		article.stockQty.stockQtys.add(qty);
		view.articles.add(article);
		// Read back by the id that the transaction returns.
		return Backend.read(Article.class, Backend.execute(new SaveArticleWithVariantsTransaction(view)).articleId);
	}

	/**
	 * A second article of the same article base, as a variant of the given one.
	 */
	public static Article variant(Article article, String variant, String price, int stockQty) {
		// Made as an article of its own and then moved to the given article's base. The base made
		// for it is left unused.
		Article result = article(article.name, price, stockQty);
		result.articleBase = article.articleBase;
		result.variant = variant;
		Backend.update(result);
		return result;
	}

	public static BigDecimal stockQty(Article article) {
		// The sum over all stocks, or zero when the article has no stock row.
		return Backend.find(StockQty.class, By.field(StockQty.$.article.id, article.id)).stream().map(q -> q.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * A sale as the new sale menu and the sale creator make it for a customer: the articles with
	 * their quantities (article, qty, article, qty, ...), the address of the customer.
	 */
	public static Sale newSale(Sale.SaleType type, Person customer, Object... articlesAndQtys) {
		NewSaleMenu.NewSaleEditModel model = new NewSaleMenu.NewSaleEditModel();
		model.newSaleType = type;
		model.customer = customer;
		model.positions = new ArrayList<>();
		// Taken in pairs: an odd count fails at the missing quantity. The quantity goes through
		// toString, so 3 and "3" both give 3.
		for (int i = 0; i < articlesAndQtys.length; i += 2) {
			model.positions.add(new NewSaleMenu.NewSalePosition(new Position.PositionArticle((Article) articlesAndQtys[i]), new BigDecimal(articlesAndQtys[i + 1].toString())));
		}
		// Direct sales need the direct creator, as the menu chooses it.
		SaleCreator creator = type == Sale.SaleType.direct ? new DirectSaleCreator(model) : new SaleCreator(model);
		Sale sale = new Sale();
		sale.init();
		creator.initializeObject(sale, true);
		sale.address = customer.address.toLine();
		return sale;
	}

	/**
	 * Saves a new sale as its creator does (a direct sale with its stock bookings and payment).
	 */
	public static Sale save(Sale sale) {
		NewSaleMenu.NewSaleEditModel model = new NewSaleMenu.NewSaleEditModel();
		return (sale.saleType == Sale.SaleType.direct ? new DirectSaleCreator(model) : new SaleCreator(model)).save(sale);
	}

	public static List<String> numbersAndQtys(List<? extends Position<?, ?>> positions) {
		// Only article positions are listed; a quantity of 2.000 is shown as "2".
		return positions.stream().filter(p -> p.type == Position.PositionType.article).map(p -> p.number + " " + p.qty.stripTrailingZeros().toPlainString()).toList();
	}
}
