package lish.backend.dev;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.frontend.sale.SaleCreator;
import lish.model.article.Article;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

/**
 * Creates demo orders for the generators. To be called inside a running transaction.
 */
public class DevDataCreator {

	private DevDataCreator() {
		// only static members
	}

	/**
	 * A delivery sale of today to the person with one piece of each article, stored with its
	 * delivery and invoice.
	 */
	public static void createDeliverySale(Person person, List<Article> articles) {
		createDeliverySale(person, articles, LocalDate.now());
	}

	/**
	 * A delivery sale at the date to the person with one piece of each article, stored with its
	 * delivery and invoice.
	 */
	public static void createDeliverySale(Person person, List<Article> articles, LocalDate date) {
		Sale sale = new Sale();
		sale.init(person);
		sale.date = date;
		sale.status = Sale.SaleStatus.open;
		sale.paymentType = Person.PaymentType.invoice;
		sale.saleType = Sale.SaleType.delivery;
		// The customer's address must be set, or this line throws.
		sale.address = sale.customer.address.toLine();

		int pos = 1;
		// An empty list gives a sale without positions. The same article listed twice gets two
		// positions of one piece each.
		for (Article article : articles) {
			SalePosition salePosition = new SalePosition();
			salePosition.sale = sale;
			salePosition.type = Position.PositionType.article;
			// Positions are numbered from 1 in list order.
			salePosition.pos = pos++;
			salePosition.setArticle(article, BigDecimal.ONE);
			sale.positions.add(salePosition);
		}

		new SaleCreator.SaleCreatorTransaction(sale).reload(false).execute();
	}
}
