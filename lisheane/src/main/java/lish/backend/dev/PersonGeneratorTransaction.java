/*
 * Creates ten random customers and then gives each a random number of delivery sales made of
 * active articles. Each person is numbered by NextNumberTransaction and inserted before the sales
 * refer to it. DevDataCreator builds the sales. createName supplies every random name, street and
 * city stem.
 */
package lish.backend.dev;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lish.backend.common.NextNumberTransaction;
import lish.model.article.Article;
import lish.model.common.Numbering;
import lish.model.person.Person;

public class PersonGeneratorTransaction extends TransactionJob<Void> {
	private static final long serialVersionUID = 1L;

	public static final String JOB_KEY = "Generator Personen";
	private static Random random = new Random();
	
	@Override
	public Void execute() {
		List<Person> persons = createPersons();
		createDeliverySales(persons);
		return null;
	}

	public List<Person> createPersons() {
		List<Person> persons = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			persons.add(createPerson(true));
		}
		return persons;
	}
	
	public Person createPerson(boolean customer) {
		Person person = new Person();
		person.number = new NextNumberTransaction(Numbering.NumberType.person).execute();
		person.isSupplier = true;
		person.name = createName();
		// Draws of 7 to 9 make a company, so about three persons in ten are companies; only the
		// others get a first name, salutation or title.
		if (random.nextInt(10) > 6) {
			person.isCompany = true;
		} else {
			person.isCompany = false;
			if (random.nextInt() > 0) {
				person.firstName = createName();
			}
			// Half get the first salutation, and nine tenths of the rest the second, which leaves
			// about five percent with none.
			if (random.nextDouble() < 0.5) {
				person.salutation = "Herr";
			} else if (random.nextDouble() < 0.9) {
				person.salutation = "Frau";
			}
			if (random.nextDouble() < 0.04) {
				person.title = "Dr.";
			}
		}

		person.isCustomer = customer;
		// After these lines a person is a customer or a supplier, as the argument decides, but not
		// both.
		person.isSupplier = !customer;
		person.address.setNames(person.salutation, person.title, person.firstName, person.name);
		person.address.street = createName() + "str "+ random.nextInt(20);
		person.address.country = "CH";
		person.address.zip = "" + (1000 + random.nextInt(9000));
		person.address.city = createName() + "ikon";
		if (Math.random() > 0.2) {
			person.setPaymentInDays(10 + random.nextInt(20));
		}
		// insert returns the new id, which is kept on the object so that the sales created later
		// can refer to this person.
		person.id = (Integer) insert(person);

		return person;
	}
	
	public static String createName() {
		// A name is one capital letter followed by 0 to 13 lowercase letters, so it is 1 to 14
		// characters long.
		int length = random.nextInt(14);
	    StringBuilder s = new StringBuilder(length);
	    s.append((char) ('A' + random.nextInt(26)));
	    for (int i = 0 ; i < length ; i++) {
	        s.append((char) ('a' + random.nextInt(26)));
	    }
	    return s.toString();
	}

	public void createDeliverySales(List<Person> persons) {
		List<Article> allArticles = find(Article.class, Article.$.active());
		for (Person person : persons) {
			for (int j = 0; j < random.nextInt(10); j++) {
				List<Article> articles = new ArrayList<>();
				for (int k = 0; k < 1 + random.nextInt(10); k++) {
					Article article = allArticles.get(random.nextInt(allArticles.size()));
					articles.add(article);
				}
				// Only entries whose base is an article are kept, and a sale is created only if at
				// least one remains.
				articles.removeIf(a -> !a.articleBase.isArticle());
				if (!articles.isEmpty()) {
					DevDataCreator.createDeliverySale(person, articles);
				}
			}
		}
	}
	
}
