/*
 * Generates random delivery sales for each of the last 1000 days, for the existing customers.
 * Customers and articles are either drawn fresh or, half the time, taken again from those already
 * used, so some recur often. Each sale gets numbered positions with random quantities and usually
 * a delivery covering all positions, and is saved through SaleCreatorTransaction. An exception is
 * printed and ends generation, and the sales saved before it remain.
 */
package lish.backend.dev;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lish.frontend.sale.SaleCreator;
import lish.model.article.Article;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.repository.query.By;

public class SaleGeneratorTransaction extends TransactionJob<Void> {
	private static final long serialVersionUID = 1L;

	public static final String JOB_KEY = "Generator Verkäufe";
	private static Random random = new Random();
	
	@Override
	public Void execute() {
		try {
			List<PersonView> persons = find(PersonView.class, By.field(Person.$.isCustomer, true));
			createSales(persons);
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}

	public void createSales(List<PersonView> persons) {
		List<Article> articles = find(Article.class, By.ALL);
		List<Article> usedArticles = new ArrayList<>();
		List<PersonView> usedPersons = new ArrayList<>();

		for (int day = -1000; day < 0; day ++) {
			// This loop repeats with chance 0.8, giving about four sales per day on average.
			while (random.nextDouble() < 0.8) {
				Sale sale = new Sale();
				sale.init();
				sale.date = LocalDate.now().plusDays(day);
				sale.status = Sale.SaleStatus.open;
				sale.paymentType = Person.PaymentType.invoice;
				sale.saleType = Sale.SaleType.delivery;
				
				// Each fresh draw is appended even if it was drawn before, so a customer drawn
				// twice is more likely to be reused.
				if (random.nextDouble() < 0.5 || usedPersons.isEmpty()) {
					sale.customer = persons.get(random.nextInt(persons.size()));
					usedPersons.add(sale.customer);
				} else {
					sale.customer = usedPersons.get(random.nextInt(usedPersons.size()));
				}
				sale.address = sale.customer.address.toLine();
				
				int pos = 1;
				// With chance 0.1 a sale gets no positions at all and is skipped by the check
				// below.
				while (random.nextDouble() < 0.9) {
					Article article;
					if (random.nextDouble() < 0.5 || usedArticles.isEmpty()) {
						article = articles.get(random.nextInt(articles.size()));
						usedArticles.add(article);
					} else {
						article = usedArticles.get(random.nextInt(usedArticles.size()));
					}
						
					BigDecimal qty = BigDecimal.ONE;
					// The quantity starts at 1 and grows by one with chance 0.8 per step, which
					// gives 5 on average.
					while (random.nextDouble() < 0.8) {
						qty = qty.add(BigDecimal.ONE);
					}
					
					SalePosition salePosition = new SalePosition();
					salePosition.sale = sale;
					salePosition.type = Position.PositionType.article;
					salePosition.pos = pos++;
					salePosition.setArticle(article, qty);
					sale.positions.add(salePosition);
				}
				
				if (!sale.positions.isEmpty()) {
					// About 95 percent of sales get one delivery, dated like the sale, with
					// delivery positions derived from every sale position.
					if (random.nextDouble() < 0.95) {
						sale.delivery = new Delivery();
						sale.delivery.from(sale);
						sale.delivery.date = sale.date;
						sale.deliveries = List.of(sale.delivery);
						
						for (SalePosition salePosition : sale.positions) {
							sale.delivery.positions.addAll(DeliveryPosition.from(sale, salePosition));
						}
					}
					
					new SaleCreator.SaleCreatorTransaction(sale).reload(false).execute();
				}
			}
		}
		
	}

}
