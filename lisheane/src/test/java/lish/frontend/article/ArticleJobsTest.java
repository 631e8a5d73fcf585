/*
 * Tests article work without a browser. It covers creating articles with variants and opening
 * stock, the new-article menu with its follow-up wizard, saving again, the article table and its
 * search, the article page with its detail data, and the stock quantity table. The frontend is a
 * JsonFrontend whose page manager is the Dialogs list, so each dialog the code opens can be taken
 * with top() and driven through its content and save action. Stock quantities always go to the
 * first active stock chosen at setup. Helpers read stock quantities and inbound stock transactions
 * back from the backend, and find JSON components in a form's content.
 */
package lish.frontend.article;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lish.LisheaneTestSupport;
import lish.backend.article.ArticleDetailLoader;
import lish.backend.article.ArticleLoader;
import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.backend.common.NextNumberTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.article.ArticleCreator.ArticleCreatorPostWizardEditModel.ArticleCreatorPostAction;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.DirectSaleCreator;
import lish.frontend.sale.SaleCreator;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleDetailView;
import lish.model.article.ArticleUnit;
import lish.model.article.ArticleView;
import lish.model.common.Numbering;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.impl.json.JsonCombobox;
import org.minimalj.frontend.impl.json.JsonComponent;
import org.minimalj.frontend.impl.json.JsonFormContent;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonPageManager;
import org.minimalj.frontend.impl.json.JsonRadioButtons;
import org.minimalj.frontend.impl.json.JsonTextField;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.PageManager;
import org.minimalj.frontend.page.Routing;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;

public class ArticleJobsTest {

	/**
	 * Set once at setup; every opening quantity and the sale in these tests book on this stock.
	 */
	private static Stock.StockRef stock;
	private static final Dialogs dialogs = new Dialogs();

	@BeforeAll
	public static void login() {
		LisheaneTestSupport.login("Admin");
		// Replaces the page manager, so dialogs land in the Dialogs list instead of a browser
		// session.
		Frontend.setInstance(new JsonFrontend() {
			@Override
			public PageManager getPageManager() {
				return dialogs;
			}
		});
		// A JSON session is set for the JSON components that the forms create.
		JsonFrontend.setSession(new JsonPageManager());
		JsonFrontend.setUseInputTypes(false);
		// Needs at least one active stock; get(0) throws otherwise.
		stock = Stock.StockRef.getActives().get(0);
	}

	@Test
	public void newArticleWithVariantsIsSavedWithOpeningStock() {
		ArticleCreator creator = new ArticleCreator(ArticleBase.ArticleType.article);
		ArticleView articleView = creator.createObject();
		Article first = articleView.articles.get(0);
		// A negative id marks an article that is not yet saved; saving gives it a database id.
		assertTrue(first.id < 0, "temporary id until saved");
		assertTrue(first.number.startsWith("ART-"), first.number);
		first.name = "Tanzschuh Classic";
		first.variant = "Gr. 38";
		first.price = new BigDecimal("89.00");
		first.stockQty.stockQtys.add(stockQty(first, "5"));

		// a second variant as "Variante hinzufügen" makes it, name and price taken from its prototype
		Article second = new Article();
		// getAndDecrement hands out the next negative id, so the second variant's temporary id
		// differs from the first one's.
		second.id = Article.NEXT_TEMP_ID.getAndDecrement();
		second.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.article));
		// Sharing the article base makes the two articles variants of one article. The price is
		// left unset, and the check after saving shows it taken from the prototype.
		second.articleBase = first.articleBase;
		second.variant = "Gr. 40";
		second.prototype = Article.ArticleRef.of(first);
		second.stockQty = new Article.ArticleStockQty();
		second.stockQty.stockQtys.add(stockQty(second, "3"));
		articleView.articles.add(second);

		// the unit is chosen from the units (codes), as in the web form
		ArticleUnit pair = new ArticleUnit();
		pair.name = "Paar";
		// The unit is inserted before the form is built, so the unit combobox offers it as an
		// option.
		pair.id = (Integer) Backend.insert(pair);
		Form<ArticleView> form = creator.createForm();
		form.setChangeListener(f -> { });
		form.setObject(articleView);
		// The first combobox in the form content is the unit box.
		JsonCombobox<?> unitBox = find(form.getContent(), JsonCombobox.class);
		// Sends the option key as the browser would; the form then writes the chosen unit into the
		// view.
		unitBox.changedValue(optionId(unitBox, "Paar"));
		assertEquals(pair.id, articleView.articleBase.articleUnit.id);

		ArticleView saved = creator.save(articleView);

		List<Article> variants = Backend.find(Article.class, By.field(Article.$.name, "Tanzschuh Classic"));
		assertEquals(2, variants.size());
		Article dbFirst = variants.stream().filter(a -> "Gr. 38".equals(a.variant)).findFirst().get();
		Article dbSecond = variants.stream().filter(a -> "Gr. 40".equals(a.variant)).findFirst().get();
		assertEquals(dbFirst.articleBase.id, dbSecond.articleBase.id, "variants share one article base");
		assertEquals("Paar", dbFirst.articleBase.articleUnit.name);
		// The second variant referred to its prototype by a temporary id; after saving, it points
		// to the first variant's database id.
		assertEquals(dbFirst.id, dbSecond.prototype.id, "temporary prototype id replaced by the saved one");
		assertEquals(0, new BigDecimal("89.00").compareTo(dbSecond.price));
		assertEquals(dbFirst.id, saved.articleId);
		assertEquals(2, saved.articles.size());

		assertEquals(0, new BigDecimal(5).compareTo(qty(dbFirst)));
		assertEquals(0, new BigDecimal(3).compareTo(qty(dbSecond)));
		// The opening stock is booked as one inventory transaction per stock row, so the first
		// variant's 5 gives a single transaction with toQty 5.
		List<StockTrx> trxs = trxs(dbFirst);
		assertEquals(1, trxs.size());
		assertEquals(StockTrxType.inventory, trxs.get(0).type);
		assertEquals(0, new BigDecimal(5).compareTo(trxs.get(0).toQty));
	}

	@Test
	public void newArticleFromTheMenuAndTheFollowUpOpensWhatItNames() {
		List<ArticleView> created = new ArrayList<>();
		// The consumer collects each view the creator saves, so the follow-up wizard below can be
		// started with it.
		new NewArticleMenu(created::add).run();
		// The menu opens a first dialog; running its save action opens the article creator, which
		// is then the top dialog.
		dialogs.top().getSaveAction().run();
		ArticleCreator creator = (ArticleCreator) dialogs.top();

		// name and price are required: refused with a message until entered
		List<JsonTextField> fields = findAll(creator.getContent(), JsonTextField.class);
		// The indices follow the order of the text fields in the form: the second is the name and
		// the fourth the price.
		JsonTextField name = fields.get(1), price = fields.get(3);
		// While name and price are empty, the save action is disabled and the name field carries a
		// message.
		assertFalse(creator.getSaveAction().isEnabled());
		assertFalse(((String) name.get(JsonFormContent.VALIDATION_MESSAGE)).isEmpty());
		name.changedValue("Tanzschuh Standard");
		price.changedValue("79.00");
		assertEquals("", name.get(JsonFormContent.VALIDATION_MESSAGE));
		assertTrue(creator.getSaveAction().isEnabled());
		creator.getSaveAction().run();
		// The saved view reached the consumer given to the menu.
		assertEquals("Tanzschuh Standard", created.get(0).articles.get(0).name);

		// without a supplier there is no purchase to choose
		assertEquals(4, options(find(dialogs.top().getContent(), JsonRadioButtons.class)).size());
		Person supplier = new Person();
		supplier.number = "L-1";
		supplier.name = "Schuhfabrik Huber AG";
		supplier.isSupplier = true;
		Backend.save(supplier);

		// Maps each follow-up choice to the dialog class it must open.
		Map<ArticleCreatorPostAction, Class<?>> opened = Map.of(ArticleCreatorPostAction.article, ArticleCreator.class, //
				ArticleCreatorPostAction.directSale, DirectSaleCreator.class, //
				ArticleCreatorPostAction.deliverySale, SaleCreator.class, //
				ArticleCreatorPostAction.purchase, PurchaseEditor.class);
		for (Map.Entry<ArticleCreatorPostAction, Class<?>> entry : opened.entrySet()) {
			// Each pass starts a new wizard on the saved view, so each choice is tried on its own,
			// whatever order the map iterates in.
			creator.new ArticleCreatorPostWizard(created.get(0)).run();
			Page.Dialog wizard = dialogs.top();
			JsonRadioButtons<?> choice = find(wizard.getContent(), JsonRadioButtons.class);
			// Picks the option at the enum constant's ordinal, which relies on the options being
			// listed in the order of the enum constants.
			choice.changedValue(List.copyOf(options(choice).keySet()).get(entry.getKey().ordinal()));
			wizard.getSaveAction().run();
			// The dialog opened by the choice is now on top; the list only shrinks when the
			// program closes a dialog.
			assertEquals(entry.getValue(), dialogs.top().getClass(), entry.getKey().name());
		}
	}

	@Test
	public void savingAgainBooksOnlyChangedStock() {
		Article article = createArticle("Tanzsocken", "20");
		// The opening quantity of 20 is the only transaction so far.
		assertEquals(1, trxs(article).size());

		// saved unchanged from the article page's editor: the opening stock is not booked again
		ArticleView loaded = Backend.execute(new ArticleLoader(article.id)).get(0);
		// Saving the loaded view again with the same quantity leaves the count at one transaction.
		Backend.execute(new SaveArticleWithVariantsTransaction(loaded));
		assertEquals(1, trxs(article).size());
		assertEquals(0, new BigDecimal(20).compareTo(qty(article)));

		// a changed quantity is an inventory: the stock gets the counted quantity
		loaded = Backend.execute(new ArticleLoader(article.id)).get(0);
		loaded.articles.get(0).stockQty.stockQtys.get(0).qty = new BigDecimal(17);
		// Counting 17 where 20 were books an inventory with fromQty 20 and toQty 17, and the stock
		// quantity becomes 17.
		Backend.execute(new SaveArticleWithVariantsTransaction(loaded));
		List<StockTrx> trxs = trxs(article);
		assertEquals(2, trxs.size());
		assertEquals(0, new BigDecimal(17).compareTo(qty(article)));
		// The new transaction is picked by its toQty of 17, since the opening transaction has
		// toQty 20.
		StockTrx inventory = trxs.stream().filter(t -> t.toQty.intValue() == 17).findFirst().get();
		assertEquals(0, new BigDecimal(20).compareTo(inventory.fromQty));
	}

	@Test
	public void articleTableListsActiveArticlesAndSearchNarrows() {
		Article latin = createArticle("Tanzschuh Latin", null);
		Article old = createArticle("Tanzschuh Alt", null);
		// Only the second article is deactivated, directly in the backend.
		old.active = false;
		Backend.update(old);

		ArticleTablePage page = new ArticleTablePage();
		// load() returns the articles the table shows for the current search.
		List<Article> all = page.load();
		assertTrue(all.stream().anyMatch(a -> a.id.equals(latin.id)));
		assertTrue(all.stream().noneMatch(a -> a.id.equals(old.id)), "inactive article not listed");

		// The first text field in the overview is the search field. Entering "Latin" leaves only
		// the Latin article, although other shoe articles exist from earlier tests.
		find(page.getOverview(), JsonTextField.class).changedValue("Latin");
		List<Article> found = page.load();
		assertEquals(List.of(latin.id), found.stream().map(a -> a.id).toList());
	}

	@Test
	public void articlePageShowsVariantsStockAndSales() {
		Article article = createArticle("Schuhpflegeset", "10");
		Person customer = new Person();
		customer.number = "K-1";
		customer.name = "Muster";
		customer.isCustomer = true;
		// save returns the stored person, whose id the sale below needs.
		customer = Backend.save(customer);
		sell(customer, article, new BigDecimal(2));

		// The page is built from its route, as a browser link would open it.
		ArticlePage page = (ArticlePage) Routing.createPageSafe("/article/" + article.id);
		assertEquals(article.number + " - Schuhpflegeset", page.getTitle());
		assertEquals("/article/" + article.id, Routing.getRouteSafe(page));

		// The detail loader gathers the stock rows, monthly sales, sales and purchases of the
		// article the page shows.
		ArticleDetailView detail = Backend.execute(new ArticleDetailLoader(page.getArticleView()));
		assertEquals(article.number, detail.article.number);
		assertEquals(1, detail.stockQtyList.size());
		// There are twelve monthly entries. The first is the current month from its first day, and
		// the 2 units sold land there.
		assertEquals(12, detail.monthlySales.size());
		assertEquals(LocalDate.now().withDayOfMonth(1), detail.monthlySales.get(0).month);
		assertEquals(0, new BigDecimal(2).compareTo(detail.monthlySales.get(0).qty));
		assertEquals(1, detail.sales.size());
		assertEquals("Muster", detail.sales.get(0).name);
		assertTrue(detail.purchases.isEmpty());
		assertNotNull(page.getContent());
	}

	@Test
	public void stockQtyTableShowsQuantityAsTheBookingsLeftIt() {
		Article article = createArticle("Schnürsenkel", "8");

		// A sale is an outflow: it sets only the from side.
		StockTrxTransaction sale = new StockTrxTransaction();
		sale.type = StockTrxType.sale;
		sale.fromArticle = Article.ArticleRef.of(article);
		sale.fromStock = stock;
		sale.fromQty = new BigDecimal(3);
		Backend.execute(sale);

		StockQty row = new StockQtyTablePage().load().stream().filter(s -> s.article.id.equals(article.id)).findFirst().get();
		// The 8 opening units minus the 3 sold leave 5 in the table.
		assertEquals(0, new BigDecimal(5).compareTo(row.qty));
		assertEquals(stock.id, row.stock.id);
	}

	/**
	 * Creates and saves a single-variant article priced 10. With a null openingQty no stock row is
	 * added, so no stock transaction is booked.
	 */
	private static Article createArticle(String name, String openingQty) {
		ArticleCreator creator = new ArticleCreator(ArticleBase.ArticleType.article);
		ArticleView articleView = creator.createObject();
		Article article = articleView.articles.get(0);
		article.name = name;
		article.price = BigDecimal.TEN;
		if (openingQty != null) {
			article.stockQty.stockQtys.add(stockQty(article, openingQty));
		}
		// Reads the article back by the id that the save returns, so callers get the stored
		// record.
		return Backend.read(Article.class, creator.save(articleView).articleId);
	}

	/**
	 * Builds a stock row for the article on the shared stock; qty is parsed from a string such as
	 * "5".
	 */
	private static StockQty stockQty(Article article, String qty) {
		StockQty stockQty = new StockQty();
		stockQty.article = Article.ArticleRef.of(article);
		stockQty.stock = stock;
		stockQty.qty = new BigDecimal(qty);
		return stockQty;
	}

	/**
	 * Returns the first stock row of the article; these tests book on one stock only, so there is
	 * one row.
	 */
	private static BigDecimal qty(Article article) {
		return Backend.find(StockQty.class, By.field(StockQty.$.article.id, article.id)).get(0).qty;
	}

	/**
	 * Finds only transactions that book into the article; the sale in the stock test sets
	 * fromArticle, so it is not counted here.
	 */
	private static List<StockTrx> trxs(Article article) {
		return Backend.find(StockTrx.class, By.field(StockTrx.$.toArticle.id, article.id));
	}

	/**
	 * Builds and saves an open service sale with one article position at pos 1, so the article
	 * shows a sale in the current month.
	 */
	private static void sell(Person customer, Article article, BigDecimal qty) {
		Sale sale = new Sale();
		sale.init();
		sale.status = Sale.SaleStatus.open;
		sale.saleType = Sale.SaleType.service;
		sale.customer = Backend.read(PersonView.class, customer.id);
		sale.address = customer.name;
		SalePosition position = new SalePosition();
		position.sale = sale;
		position.type = Position.PositionType.article;
		position.pos = 1;
		position.setArticle(article, qty);
		sale.positions.add(position);
		Backend.execute(new SaleCreator.SaleCreatorTransaction(sale));
	}

	/**
	 * Returns the first match of a depth-first search; get(0) throws if nothing matches.
	 */
	private static <C> C find(Object component, Class<C> clazz) {
		return findAll(component, clazz).get(0);
	}

	/**
	 * Walks the JSON component tree. A matching object is collected and not searched further; a
	 * Map is searched through its values, an Iterable through its elements, and anything else ends
	 * the branch. For example, a content map holding a list with two text fields yields both, in
	 * list order.
	 */
	private static <C> List<C> findAll(Object component, Class<C> clazz) {
		List<C> found = new ArrayList<>();
		if (clazz.isInstance(component)) {
			found.add(clazz.cast(component));
		} else {
			Iterable<?> children = component instanceof Map<?, ?> map ? map.values() : component instanceof Iterable<?> list ? list : List.of();
			children.forEach(child -> found.addAll(findAll(child, clazz)));
		}
		return found;
	}

	/**
	 * Returns the key of the first option whose "text" equals the given text; get() throws if none
	 * does.
	 */
	private static String optionId(JsonCombobox<?> comboBox, String text) {
		return options(comboBox).entrySet().stream().filter(e -> text.equals(e.getValue().get("text"))).findFirst().get().getKey();
	}

	/**
	 * The options property maps each option key to a map of its attributes, such as "text".
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, String>> options(JsonComponent component) {
		return (Map<String, Map<String, String>>) component.get("options");
	}

	/**
	 * Keeps the dialogs the program opens, as the browser would show them.
	 */
	private static class Dialogs implements PageManager {
		private final List<Page.Dialog> open = new ArrayList<>();

		Page.Dialog top() {
			// Returns the dialog shown last; throws if no dialog is open.
			return open.get(open.size() - 1);
		}

		@Override
		public void show(Page page) {
			// pages shown after a dialog are not looked at here
		}

		@Override
		public void showDialog(Page.Dialog dialog) {
			open.add(dialog);
		}

		@Override
		public void closeDialog(Page.Dialog dialog) {
			// Removing the dialog makes top() return the one shown before it.
			open.remove(dialog);
		}

		@Override
		public void showMessage(String text) {
		}

		@Override
		public void showError(String text) {
			// Any error the program shows fails the test at that point with its text.
			throw new AssertionError(text);
		}

		@Override
		public void login(Subject subject) {
		}
	}
}
