package lish.frontend.purchase;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import lish.backend.stock.StockQtyViewLoader;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.finance.AccountTrx;
import lish.model.finance.VatType;
import lish.model.order.OrderBase;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;

/**
 * Suppliers, articles and order positions as the purchase side of the web application enters
 * them.
 */
public class PurchaseFixture {

	/**
	 * The name is used as the number too. The address is complete, down to zip and city.
	 */
	public static Person supplier(String name) {
		Person person = new Person();
		person.number = name;
		person.name = name;
		person.address.names = name;
		person.address.country = "CH";
		person.address.street = "Sägeweg 3";
		person.address.zip = "3000";
		person.address.city = "Bern";
		person.isSupplier = true;
		return Backend.save(person);
	}

	/**
	 * Each article gets its own new article base, counted in pieces, with VAT included.
	 */
	public static Article article(String number, String name, String price) {
		ArticleBase articleBase = new ArticleBase();
		articleBase.articleUnit = ArticleUnit.piece();
		articleBase.vatType = VatType.included;
		Article article = new Article();
		article.articleBase = Backend.save(articleBase);
		article.number = number;
		article.name = name;
		article.price = new BigDecimal(price);
		return Backend.save(article);
	}

	/** The supplier as the person field of an order form sets it, with its address line. */
	public static void supplier(OrderBase<?, ?> order, Person supplier) {
		// The order holds a person view rather than the person.
		order.setPerson(ViewUtils.view(supplier, new PersonView()));
		order.address = supplier.address.toLine();
	}

	/** Sets the article of a position as the position form does, then the typed quantity and price. */
	public static <P extends Position<P, ?>> P position(P position, Article article, String qty, String price) {
		position.type = Position.PositionType.article;
		position.setArticle(article, new BigDecimal(qty));
		// The price is set after setArticle, so any price taken from the article is replaced by
		// the typed one.
		position.price = new BigDecimal(price);
		return position;
	}

	/** "number stock qty" of every stock row of the article, as the article page shows them. */
	public static List<String> stockQtys(Article article) {
		List<StockQty> stockQtys = Backend.execute(new StockQtyViewLoader(article.id));
		// stripTrailingZeros turns 10.00 into 1E+1, and toPlainString prints it as "10".
		return stockQtys.stream().map(q -> q.stock.name + " " + q.qty.stripTrailingZeros().toPlainString()).toList();
	}

	/** The bookings of a bill as "soll/haben amount", ordered by id. */
	public static List<String> bookings(Bill bill) {
		// Only bookings of the bill's own three types count; other bookings on the same order are
		// left out.
		List<AccountTrx.AccountTrxType> types = List.of(bill.getAccountTrxType(), bill.getVatAccountTrxType(), bill.getPaymentAccountTrxType());
		return Backend.find(AccountTrx.class, By.field(AccountTrx.$.order, bill.id).order(AccountTrx.$.id)).stream().filter(t -> types.contains(t.type))
				.map(t -> t.sollAccount.number + "/" + t.habenAccount.number + " " + t.amount.stripTrailingZeros().toPlainString()).collect(Collectors.toList());
	}
}
