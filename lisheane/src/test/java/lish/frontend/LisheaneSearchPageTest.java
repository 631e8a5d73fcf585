/*
 * Creates two customers, an article and one sale for Anna once. Then it sends each query through a
 * freshly logged-in JsonSession and reads either the hit table or the page opened. Several hits
 * are listed as rows of type, number and name, a single hit opens its page, and no hit leaves an
 * empty list. The dash field of the start page fills its table through property changes.
 */
package lish.frontend;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import lish.JsonSession;
import lish.LisheaneTestSupport;
import lish.frontend.sale.SaleFixture;
import lish.model.article.Article;
import lish.model.person.Person;
import lish.model.sale.Sale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonPageManager;

/**
 * The search of the web application (the search field of the header and the search dash of the
 * start page) over persons, articles and orders.
 */
public class LisheaneSearchPageTest {

	/**
	 * Kept so that the tests can build expected numbers and titles from the created article and
	 * sale.
	 */
	private static Article cup;
	private static Sale sale;

	@BeforeAll
	public static void createData() {
		LisheaneTestSupport.login("Admin");
		Frontend.setInstance(new JsonFrontend());
		JsonFrontend.setSession(new JsonPageManager());
		Person anna = SaleFixture.customer("Anna", "Muster", "8001", "Zürich");
		SaleFixture.customer("Beat", "Musterli", "3011", "Bern");
		cup = SaleFixture.article("Tasse", "12.50", 10);
		sale = SaleFixture.save(SaleFixture.newSale(Sale.SaleType.delivery, anna, cup, 2));
	}

	private static JsonSession search(String query) {
		JsonSession session = new JsonSession().login("Admin", "123456");
		// Sends a search request as the header search field does.
		session.send(Map.of("search", query));
		return session;
	}

	private static List<List<String>> typeNumberName(JsonSession session) {
		// Keeps the first three columns: type, number, name.
		return session.rows().stream().map(row -> row.subList(0, 3)).toList();
	}

	@Test
	public void severalHitsAreListedPersonsArticlesThenOrders() {
		JsonSession session = search("Muster");
		assertEquals("Suche / Muster", session.shownPage());
		// Drops the first three characters of the sale number; the delivery and the invoice carry
		// the rest after LI- and RG-.
		String number = sale.number.substring(3);
		// "Muster" also matches Musterli, so both customers come first, then the sale with its
		// delivery and invoice.
		assertEquals(List.of(List.of("Kunde", "Anna Muster", "Muster, Anna"), List.of("Kunde", "Beat Musterli", "Musterli, Beat"),
				List.of("Verkauf", sale.number, "Muster, Anna"), List.of("Lieferung", "LI-" + number, "Muster, Anna"), List.of("Rechnung", "RG-" + number, "Muster, Anna")), typeNumberName(session));

		session.open("Musterli, Beat");
		assertEquals("Musterli, Beat", session.shownPage(), "a hit opens its page");
	}

	@Test
	public void aSingleHitOpensItsPage() {
		assertEquals(cup.number + " - Tasse", search("Tasse").shownPage());
		// The sale number is unique, so searching it opens the sale page.
		assertEquals("Verkauf mit Lieferung " + sale.number, search(sale.number).shownPage());
	}

	@Test
	public void noHitShowsAnEmptyList() {
		JsonSession session = search("Zzz");
		assertEquals("Suche / Zzz", session.shownPage());
		assertTrue(session.rows().isEmpty());
	}

	@Test
	public void searchDashOfTheStartPageListsTheHitsBelowTheField() {
		// Typing into the dash field changes the table without a page change.
		JsonSession session = new JsonSession().login("Admin", "123456").set("Suchbegriff", "Tasse");
		// the table of the search dash, changed by the entered text
		@SuppressWarnings("unchecked")
		List<List<Object>> hits = ((Map<String, Map<String, Object>>) session.output.get("propertyChanges")).values().stream().filter(c -> c.containsKey("tableContent"))
				.map(c -> (List<List<Object>>) c.get("tableContent")).findFirst().orElseThrow();
		// Cells given as a map carry their text under "value"; plain cells are compared as they
		// are.
		assertEquals(List.of(List.of("Artikel", cup.number, "Tasse")), hits.stream().map(row -> row.subList(0, 3).stream().map(cell -> cell instanceof Map<?, ?> map ? map.get("value") : cell).toList()).toList());
	}
}
