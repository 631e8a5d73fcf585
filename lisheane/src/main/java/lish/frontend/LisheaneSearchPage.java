/*
 * A table page whose overview form edits one query field; each change calls refresh, so load runs
 * the static search and keeps the hits in items. The search asks the backend for each kind of
 * object in turn and appends the results in a fixed order: persons, then articles, then orders.
 * Orders of all types are sorted together by date, newest first. Opening a hit goes through
 * createDetailPage, which picks the page by the class of the wrapped object. An article page also
 * receives the article hits of the same list, so it can wheel through them.
 */
package lish.frontend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.backend.article.ArticleLoader;
import lish.frontend.article.ArticlePage;
import lish.frontend.person.PersonPage;
import lish.model.address.Address;
import lish.model.article.Article;
import lish.model.article.ArticleView;
import lish.model.order.OrderBase;
import lish.model.order.OrderView;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Finds persons, articles and orders whose number, name (or address, note) contains the text
 * entered. Opened with a query a single hit shows its page at once; on the start page it is a
 * search field with the hits below.
 */
public class LisheaneSearchPage extends TablePage<LisheaneSearchPage.SearchResultItem> {

	/**
	 * Most hits loaded per kind of object.
	 */
	public static final int MAX_RESULTS = 50;

	/**
	 * The form edits this object in place, so load and showTableOrDetail always read the text
	 * currently entered.
	 */
	private final SearchFilter filter = new SearchFilter();
	/**
	 * The hits of the last search, empty until one has run; action passes them to the detail page
	 * so it knows the neighbouring hits.
	 */
	private List<SearchResultItem> items = List.of();

	public LisheaneSearchPage() {
		// shows only the search field until a text is entered
	}

	/**
	 * Only sets the text; nothing is searched until load or showTableOrDetail runs.
	 */
	public LisheaneSearchPage(String query) {
		filter.query = query;
	}

	@Override
	public String getTitle() {
		String title = Resources.getString(LisheaneSearchPage.class);
		// A query of "  ab " gives the title followed by " / ab"; a blank query leaves the plain
		// title.
		return StringUtils.isBlank(filter.query) ? title : title + " / " + filter.query.trim();
	}

	@Override
	protected FormContent getOverview() {
		Form<SearchFilter> form = new Form<>(Form.EDITABLE, 1);
		form.line(SearchFilter.$.query);
		// Every change of the field runs a full search again.
		form.setChangeListener(f -> refresh());
		form.setObject(filter);
		return form.getContent();
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { SearchResultItem.$.type, SearchResultItem.$.number, SearchResultItem.$.name, SearchResultItem.$.date };
	}

	@Override
	protected List<SearchResultItem> load() {
		// Kept so that action can hand the same list to the detail page.
		items = search(filter.query);
		return items;
	}

	/**
	 * A single hit shows its page, several hits (or none, if showEmptyPage) this page.
	 * 
	 * @return false if nothing was shown
	 */
	public boolean showTableOrDetail(boolean showEmptyPage) {
		// Searches directly instead of going through load, so the decision can be made before the
		// page is shown; for a single article hit the article page gets a one-element list.
		items = search(filter.query);
		if (items.size() == 1) {
			Frontend.show(createDetailPage(items.get(0), items));
			return true;
		}
		// With no hits and showEmptyPage false nothing is shown and the caller learns it from the
		// false result.
		if (!items.isEmpty() || showEmptyPage) {
			Frontend.show(this);
			return true;
		}
		return false;
	}

	@Override
	public void action(SearchResultItem item) {
		Frontend.show(createDetailPage(item, items));
	}

	/**
	 * A blank or null query returns an empty list without asking the backend. The limit applies
	 * per kind and per order type, so the result can hold more than MAX_RESULTS hits in total.
	 */
	private static List<SearchResultItem> search(String query) {
		List<SearchResultItem> result = new ArrayList<>();
		if (StringUtils.isBlank(query)) {
			return result;
		}
		query = query.trim();

		// Only active persons, sorted by name.
		List<Person> persons = Backend.find(Person.class, Person.$.active().and(By.search(query)).order(Person.$.name).limit(MAX_RESULTS));
		for (Person person : persons) {
			SearchResultItem item = new SearchResultItem(person);
			// The flags may be null, which counts as false; a person who is both customer and
			// supplier is labelled as customer.
			if (Boolean.TRUE.equals(person.isCustomer)) {
				item.type = Resources.getString("Customer");
			} else if (Boolean.TRUE.equals(person.isSupplier)) {
				item.type = Resources.getString("Supplier");
			} else {
				item.type = Resources.getString("Person");
			}
			item.number = person.number;
			item.name = Rendering.toString(person);
			result.add(item);
		}

		// Only active articles, sorted by number.
		List<Article> articles = Backend.find(Article.class, Article.$.active().and(By.search(query)).order(Article.$.number).limit(MAX_RESULTS));
		for (Article article : articles) {
			SearchResultItem item = new SearchResultItem(article);
			item.type = Resources.getString(Article.class);
			item.number = article.number;
			// Name "Shirt" with variant "red" becomes "Shirt, red"; with no variant the name
			// stands alone.
			item.name = StringUtils.isEmpty(article.variant) ? article.name : article.name + ", " + article.variant;
			result.add(item);
		}

		// Collected apart so the orders can be sorted by date without mixing in persons and
		// articles.
		List<SearchResultItem> orderItems = new ArrayList<>();
		for (OrderView.OrderType orderType : OrderView.OrderType.values()) {
			// Order types without an entity class are skipped.
			if (orderType.getClazz() == null) {
				continue;
			}
			// Unlike persons and articles, orders are neither filtered for active nor ordered
			// here.
			List<? extends OrderBase<?, ?>> orders = Backend.find(orderType.getClazz(), By.search(query).limit(MAX_RESULTS));
			for (OrderBase<?, ?> order : orders) {
				SearchResultItem item = new SearchResultItem(order);
				item.type = Resources.getString(orderType.name());
				item.number = order.number;
				// The person comes first, then the names of the address with line breaks turned
				// into spaces ("A\nB" gives "A B"); with neither, the name stays null.
				if (order.getPerson() != null) {
					item.name = Rendering.toString(order.getPerson());
				} else if (order.address != null) {
					String names = Address.of(order.address).names;
					item.name = names != null ? names.replace('\n', ' ') : null;
				}
				item.date = order.date;
				orderItems.add(item);
			}
		}
		// Newest date first, across all order types; orders without a date go last.
		orderItems.sort(Comparator.comparing((SearchResultItem item) -> item.date, Comparator.nullsLast(Comparator.reverseOrder())));
		result.addAll(orderItems);
		return result;
	}

	private static Page createDetailPage(SearchResultItem item, List<SearchResultItem> items) {
		if (item.object instanceof Person person) {
			return new PersonPage(person);
		} else if (item.object instanceof Article article) {
			// Only the article hits of the list, in their result order, become the wheel list of
			// the article page.
			List<Article> articles = items.stream().filter(i -> i.object instanceof Article).map(i -> (Article) i.object).toList();
			// The page is built from the first view the loader returns.
			List<ArticleView> articleViews = Backend.execute(new ArticleLoader(article.id));
			return new ArticlePage(articleViews.get(0), articles);
		} else {
			// Anything that is not a person or an article is taken to be an order, whose own page
			// is created with an empty list.
			return ((OrderBase<?, ?>) item.object).createPage(List.of());
		}
	}

	/**
	 * The model behind the search field; the field accepts up to 255 characters.
	 */
	public static class SearchFilter {
		public static final SearchFilter $ = Keys.of(SearchFilter.class);

		@Size(255)
		public String query;
	}

	/**
	 * One hit: a person, an article or an order.
	 */
	public static class SearchResultItem {
		/**
		 * The key object whose fields name the table columns.
		 */
		public static final SearchResultItem $ = Keys.of(SearchResultItem.class);

		@Size(60)
		public String type;

		@Size(60)
		public String number;

		@Size(255)
		public String name;

		public LocalDate date;

		/**
		 * The hit itself; it is not a column and is set only by the one-argument constructor, so
		 * it stays null on the instance made for Keys.
		 */
		private Object object;

		public SearchResultItem() {
			// needed for Keys
		}

		public SearchResultItem(Object object) {
			this.object = object;
		}
	}
}
