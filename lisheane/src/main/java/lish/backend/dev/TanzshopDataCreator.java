/*
 * Builds a complete demo dance shop inside one transaction job. It creates the articles first,
 * then the customers, then a year of delivery sales, and the sales need the stored articles and
 * customers from the first two steps. Each product becomes an article base with one article per
 * size, saved through SaveArticleWithVariantsTransaction. Codes are found or inserted in the same
 * transaction, and article and person numbers come from NextNumberTransaction. Every random choice
 * draws from one shared unseeded Random, so each run gives different data. The sales themselves
 * are built and stored by DevDataCreator.
 */
package lish.backend.dev;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.backend.common.NextNumberTransaction;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleGroup;
import lish.model.article.ArticleUnit;
import lish.model.article.ArticleView;
import lish.model.common.Code;
import lish.model.common.Numbering;
import lish.model.person.Person;
import lish.model.stock.StockQty;

import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.IdUtils;
import org.minimalj.util.StringUtils;

/**
 * Fills the shop of the tenant as a dance shop: dance shoes in several sizes, dance wear and
 * accessories with a stock, customers (dancers and dance schools) and their delivery sales over
 * the last year.
 */
public class TanzshopDataCreator extends TransactionJob<Void> {
	private static final long serialVersionUID = 1L;

	public static final String JOB_KEY = "Generator Tanzshop";
	/**
	 * One unseeded generator shared by all methods, so stock, customers and sales differ from run
	 * to run.
	 */
	private static Random random = new Random();

	private static final String[] SHOE_SIZES_WOMEN = { "36", "37", "38", "39", "40", "41" };
	private static final String[] SHOE_SIZES_MEN = { "40", "41", "42", "43", "44", "45" };
	private static final String[] CLOTHING_SIZES = { "S", "M", "L" };

	/**
	 * One catalogue line. The group names the ArticleGroup code, and variants are the sizes, where
	 * null means a single article without a variant. Prices are decimal strings so that new
	 * BigDecimal keeps them exact.
	 */
	private record Product(String group, String name, String[] variants, String price, String purchasePrice) {
	}

	/**
	 * Sized products get one article per size and accessories one article each: 29 shoes, 13
	 * clothing articles and 4 accessories, so 46 articles in all.
	 */
	private static final Product[] PRODUCTS = {
			new Product("Tanzschuhe", "Standardschuh Damen", SHOE_SIZES_WOMEN, "149.00", "78.00"),
			new Product("Tanzschuhe", "Standardschuh Herren", SHOE_SIZES_MEN, "159.00", "84.00"),
			new Product("Tanzschuhe", "Lateinschuh Damen", SHOE_SIZES_WOMEN, "139.00", "72.00"),
			new Product("Tanzschuhe", "Lateinschuh Herren", SHOE_SIZES_MEN, "149.00", "79.00"),
			new Product("Tanzschuhe", "Trainingssneaker", new String[] { "37", "39", "41", "43", "45" }, "89.00", "44.00"),
			new Product("Tanzbekleidung", "Lateinkleid", CLOTHING_SIZES, "189.00", "92.00"),
			new Product("Tanzbekleidung", "Tanzrock", CLOTHING_SIZES, "69.00", "31.00"),
			new Product("Tanzbekleidung", "Trainingshose", new String[] { "S", "M", "L", "XL" }, "59.00", "26.00"),
			new Product("Tanzbekleidung", "Tanzstrumpfhose", CLOTHING_SIZES, "14.90", "5.40"),
			new Product("Zubehör", "Schuhbürste", null, "9.50", "3.20"),
			new Product("Zubehör", "Absatzschoner (Paar)", null, "4.90", "1.10"),
			new Product("Zubehör", "Schuhtasche", null, "24.90", "9.80"),
			new Product("Zubehör", "Tanzschuh-Pflegespray", null, "12.50", "4.70"),
	};

	private static final String[] FIRST_NAMES_WOMEN = { "Anna", "Laura", "Sarah", "Julia", "Lea", "Nina", "Sandra", "Claudia", "Monika", "Elena" };
	private static final String[] FIRST_NAMES_MEN = { "Daniel", "Thomas", "Marco", "Stefan", "Lukas", "Peter", "Martin", "Andreas", "Simon", "Reto" };
	private static final String[] NAMES = { "Müller", "Meier", "Schmid", "Keller", "Weber", "Huber", "Schneider", "Steiner", "Fischer", "Brunner", "Baumann", "Frei", "Gerber", "Moser", "Widmer" };
	private static final String[] DANCE_SCHOOLS = { "Tanzschule Rhythmus", "Tanzclub Allegro", "Tanzstudio Salsa Libre", "Ballroom Academy" };
	private static final String[] STREETS = { "Bahnhofstrasse", "Hauptstrasse", "Dorfstrasse", "Seestrasse", "Kirchweg", "Bergstrasse", "Lindenweg" };
	/**
	 * Each entry is a zip and its city; insertCustomer takes both from the same entry so they
	 * always match.
	 */
	private static final String[][] ZIP_CITIES = { { "8001", "Zürich" }, { "3011", "Bern" }, { "4051", "Basel" }, { "6003", "Luzern" }, { "9000", "St. Gallen" },
			{ "8400", "Winterthur" }, { "5000", "Aarau" }, { "2502", "Biel/Bienne" } };

	@Override
	public Void execute() {
		List<Article> articles = createArticles();
		// Gives the 4 dance schools plus 25 dancers, 29 customers, with the schools at the front
		// of the list.
		List<Person> customers = createCustomers(25);
		createSales(customers, articles);
		return null;
	}

	/**
	 * The articles of the shop with their variants, each with some pieces in the main stock.
	 */
	public List<Article> createArticles() {
		List<Article> articles = new ArrayList<>();
		for (Product product : PRODUCTS) {
			ArticleView articleView = new ArticleView();
			articleView.articleBase = new ArticleBase();
			articleView.articleBase.type = ArticleBase.ArticleType.article;
			// getCode inserts the unit or group on first use, so later products reuse the same
			// code.
			articleView.articleBase.articleUnit = getCode(ArticleUnit.class, ArticleUnit.PIECE);
			articleView.articleBase.vatType = Settings.get().defaultVatType;
			articleView.articleBase.vat = Settings.get().defaultVat;
			articleView.articleBase.articleGroup = getCode(ArticleGroup.class, product.group());
			// The generated id is put back on the base, so the variants built below refer to a
			// stored base.
			articleView.articleBase.id = (Integer) insert(articleView.articleBase);

			// A product without sizes gets a one-element array holding null, so the loop still
			// creates exactly one article, with no variant.
			String[] variants = product.variants() != null ? product.variants() : new String[] { null };
			for (String variant : variants) {
				Article article = new Article();
				// new variants have temporary negative ids until they are saved
				article.id = Article.NEXT_TEMP_ID.getAndDecrement();
				// Each variant draws its own article number, so a shoe in six sizes uses six
				// numbers.
				article.number = new NextNumberTransaction(Numbering.NumberType.article).execute();
				article.articleBase = articleView.articleBase;
				article.name = product.name();
				article.variant = variant;
				article.price = new BigDecimal(product.price());
				article.purchasePrice = new BigDecimal(product.purchasePrice());

				StockQty stockQty = new StockQty();
				stockQty.stock = Settings.get().rootStock;
				// nextInt(18) gives 0 to 17, so the main stock holds 3 to 20 pieces of each
				// variant.
				stockQty.qty = BigDecimal.valueOf(3 + random.nextInt(18));
				article.stockQty = new Article.ArticleStockQty();
				article.stockQty.stockQtys.add(stockQty);

				articleView.articles.add(article);
			}
			// The articles are collected as the save transaction returns them, and these are the
			// ones later used in the sales.
			articles.addAll(new SaveArticleWithVariantsTransaction(articleView).execute().articles);
		}
		return articles;
	}

	/**
	 * The code with the name, inserted if there is none. Read in this transaction, not from the
	 * code cache, which would not see the codes inserted here.
	 */
	private <T extends Code> T getCode(Class<T> clazz, String name) {
		// Reads every code of the class through this transaction and compares names with
		// StringUtils.equals. On a miss it creates an instance, inserts it and sets the returned
		// id. "Tanzschuhe" is asked for five times but inserted only once, because the later finds
		// see the earlier insert.
		return find(clazz, By.ALL).stream().filter(code -> StringUtils.equals(code.name, name)).findFirst().orElseGet(() -> {
			T code = CloneHelper.newInstance(clazz);
			code.name = name;
			IdUtils.setId(code, insert(code));
			return code;
		});
	}

	/**
	 * Customers: the dance schools and the given number of dancers.
	 */
	public List<Person> createCustomers(int dancers) {
		List<Person> customers = new ArrayList<>();
		for (String danceSchool : DANCE_SCHOOLS) {
			Person person = new Person();
			// A school has only a company name, so setNames in insertCustomer gets null
			// salutation, title and first name.
			person.isCompany = true;
			person.name = danceSchool;
			customers.add(insertCustomer(person));
		}
		for (int i = 0; i < dancers; i++) {
			Person person = new Person();
			// One coin flip decides both the salutation and the list the first name comes from, so
			// they always agree.
			boolean woman = random.nextBoolean();
			person.salutation = woman ? "Frau" : "Herr";
			person.firstName = pick(woman ? FIRST_NAMES_WOMEN : FIRST_NAMES_MEN);
			person.name = pick(NAMES);
			person.email = email(person.firstName + "." + person.name);
			customers.add(insertCustomer(person));
		}
		return customers;
	}

	private Person insertCustomer(Person person) {
		// Completes and stores a customer: draws a number, adds a random Swiss address with a
		// house number from 1 to 80, then inserts it. The id is set on the object so the sales can
		// refer to it.
		person.number = new NextNumberTransaction(Numbering.NumberType.person).execute();
		person.isCustomer = true;
		person.address.setNames(person.salutation, person.title, person.firstName, person.name);
		person.address.street = pick(STREETS) + " " + (1 + random.nextInt(80));
		String[] zipCity = pick(ZIP_CITIES);
		person.address.zip = zipCity[0];
		person.address.city = zipCity[1];
		person.address.country = "CH";
		person.id = (Integer) insert(person);
		return person;
	}

	/**
	 * Delivery sales on the working days of the last year, one to three articles each. The dance
	 * schools buy more often than the dancers.
	 */
	public void createSales(List<Person> customers, List<Article> articles) {
		// Days -365 to -1 cover the last 365 days up to yesterday; today gets no sales.
		for (int day = -365; day < 0; day++) {
			LocalDate date = LocalDate.now().plusDays(day);
			// Only Sundays are skipped; Saturdays get sales like the other days.
			if (date.getDayOfWeek() == DayOfWeek.SUNDAY) {
				continue;
			}
			// Each further sale on a day happens with chance 0.4. So 60% of days have none, and a
			// day has about 0.67 sales on average.
			while (random.nextDouble() < 0.4) {
				// In 30% of sales the customer is one of the first DANCE_SCHOOLS.length entries,
				// which are the schools because createCustomers adds them first. Otherwise any
				// customer is picked, schools included.
				Person customer = random.nextDouble() < 0.3 ? customers.get(random.nextInt(DANCE_SCHOOLS.length)) : pick(customers);
				List<Article> saleArticles = new ArrayList<>();
				// nextInt(3) gives 0 to 2, and the loop runs one time more than that, so 1 to 3
				// articles. The same article can be drawn twice and then gives two positions.
				for (int i = random.nextInt(3); i >= 0; i--) {
					saleArticles.add(pick(articles));
				}
				DevDataCreator.createDeliverySale(customer, saleArticles, date);
			}
		}
	}

	private static String email(String name) {
		// Lowercases the name, spells out the umlauts, and drops everything except a to z and the
		// dot.
		String ascii = name.toLowerCase().replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replaceAll("[^a-z.]", "");
		return ascii + "@example.ch";
	}

	/**
	 * Uniform pick; an empty array fails, because Random.nextInt rejects a bound of zero.
	 */
	private static <T> T pick(T[] values) {
		return values[random.nextInt(values.length)];
	}

	/**
	 * Same as the array version; an empty list fails in nextInt.
	 */
	private static <T> T pick(List<T> values) {
		return values.get(random.nextInt(values.size()));
	}
}
