/*
 * Logs users in through JsonSession and reads the JSON output of the start page to check its
 * action tiles per role, and which dashes appear as the data grows. @BeforeAll starts the backend
 * in dev mode and inserts a sale user and an accounting user. The tests run in @Order sequence.
 * The second one adds a customer, an article, a business year and a booking, while the first
 * expects the "Neues Geschäftsjahr" tile that no business year exists yet.
 */
package lish;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lish.frontend.sale.SaleFixture;
import lish.model.admin.User;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;
import lish.model.person.Person;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.security.model.UserRole;

/**
 * The start page after login (dev mode): its action tiles for the roles of the user, and the dashes
 * and beginner hints on an empty shop that gets a customer, an article, a business year and a
 * booking.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class LisheaneStartPageTest {

	@BeforeAll
	public static void start() {
		// Set before LisheaneTestSupport.start so that it holds when the application is created.
		System.setProperty("MjDevMode", "true");
		LisheaneTestSupport.start();
		user("Verkauf", LisheaneAuthentication.ROLE_SALE);
		user("Buchhaltung", LisheaneAuthentication.ROLE_ACCOUNTING);
	}

	private static void user(String login, String role) {
		User user = new User();
		user.login = login;
		user.password.setPassword("geheim1".toCharArray());
		user.roles.add(new UserRole(role));
		// As for the Admin in LisheaneTestSupport, the user counts as having already set an own
		// password.
		user.passwordChanged = true;
		Backend.insert(user);
	}

	/** The dashes of the start page last shown, their titles with their content. */
	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Object>> dashes(JsonSession session) {
		Map<String, Object> page = (Map<String, Object>) session.output.get("showPage");
		// Fails if the last page shown is not the start page.
		assertEquals("Start", page.get("title"));
		Map<String, Object> dashboard = (Map<String, Object>) ((Map<String, Object>) page.get("content")).get("component");
		// LinkedHashMap keeps the dashes in page order, so the keySet comparisons below also check
		// their order.
		Map<String, Map<String, Object>> dashes = new LinkedHashMap<>();
		((List<Map<String, Object>>) dashboard.get("dashes")).forEach(dash -> dashes.put((String) dash.get("title"), (Map<String, Object>) dash.get("content")));
		return dashes;
	}

	@SuppressWarnings("unchecked")
	private static List<String> tiles(JsonSession session) {
		List<String> tiles = new ArrayList<>();
		((List<List<Map<String, Object>>>) dashes(session).get("Aktionen").get("rows")).forEach(row -> row.forEach(tile -> tiles.add((String) tile.get("text"))));
		return tiles;
	}

	private static String beginnerHints(JsonSession session) {
		Map<String, Object> beginner = dashes(session).get("Erste Schritte");
		// Returns null when the Erste Schritte dash is not on the page.
		return beginner != null ? (String) beginner.get("htmlOrUrl") : null;
	}

	private static JsonSession start(JsonSession session) {
		return session.click("Start");
	}

	@SuppressWarnings("unchecked")
	private static String dialog(JsonSession session) {
		// The title of the dialog that the last click opened.
		return (String) ((Map<String, Object>) session.output.get("dialog")).get("title");
	}

	@Test
	@Order(1)
	public void actionTilesFollowTheRolesOfTheUserAndOpenTheirEditors() {
		// Each role gets its own tiles. The Admin gets only customer and article, sale adds sale
		// and offer, and accounting adds receipt, invoice and business year.
		assertEquals(List.of("Neuer Kunde", "Neuer Artikel"), tiles(new JsonSession().login("Admin", "123456")));
		assertEquals(List.of("Neuer Kunde", "Neuer Artikel", "Neuer Verkauf", "Neue Offerte"), tiles(new JsonSession().login("Verkauf", "geheim1")));
		assertEquals(List.of("Quittung erstellen", "Neue Rechnung", "Neuer Kunde", "Neuer Artikel", "Neues Geschäftsjahr"), tiles(new JsonSession().login("Buchhaltung", "geheim1")));

		JsonSession session = new JsonSession().login("Dev", "1234");
		List<String> dialogs = new ArrayList<>();
		// The tile list is read once; each tile is then clicked on the same session. "Neuer Kunde"
		// opens a dialog titled "Person bearbeiten".
		for (String tile : tiles(session)) {
			dialogs.add(dialog(session.click(tile)));
		}
		assertEquals(List.of("Quittung erstellen", "Neue Rechnung", "Person bearbeiten", "Neuer Artikel", "Neuer Verkauf", "Neue Offerte", "Neues Geschäftsjahr"), dialogs);
	}

	@Test
	@Order(2)
	public void beginnerHintsAndDashesFollowTheData() {
		JsonSession session = new JsonSession().login("Dev", "1234");
		assertEquals(List.of("Aktionen", "Erste Schritte", "Suche", "Hinweise"), List.copyOf(dashes(session).keySet()));
		// An empty shop gets three hints: no articles, no customers and no business year.
		assertEquals("<p>Es sind noch keine Artikel erfasst. Erfassen Sie Ihre Artikel unter «Artikel».</p><p>Es sind noch keine Kunden erfasst. Erfassen Sie Ihre Kunden unter «Verkauf / Kunden».</p><p>Es ist noch kein Geschäftsjahr eröffnet. Eröffnen Sie es unter «Admin / Stammdaten / Geschäftsjahr».</p>", beginnerHints(session));

		session.click("Neuer Kunde").set("Name", "Muster").save();
		// After saving, the page of the customer is shown under its name.
		assertEquals("Muster", session.shownPage(), "the page of the new customer");
		assertEquals(1, Backend.count(Person.class, By.field(Person.$.isCustomer, true)));
		assertFalse(beginnerHints(start(session)).contains("Kunden"));
		assertTrue(beginnerHints(session).contains("Artikel"));

		// Sets Dev as current subject so that SaleFixture can write to the backend directly.
		LisheaneTestSupport.login("Dev");
		SaleFixture.article("Tasse", "12.50", 10);
		// With customer and article present, the missing business year alone gives no hint, so the
		// whole dash is gone.
		assertFalse(dashes(start(session)).containsKey("Erste Schritte"), "a missing business year alone shows no beginner hints");

		session.click("Neues Geschäftsjahr").save();
		assertEquals(1, Backend.count(BusinessYear.class, By.ALL));
		// Once a year exists, Liquidität Saldo appears and the "Buchung erfassen" tile replaces
		// "Neues Geschäftsjahr".
		assertEquals(List.of("Aktionen", "Suche", "Liquidität Saldo", "Hinweise"), List.copyOf(dashes(start(session)).keySet()));
		assertTrue(tiles(session).contains("Buchung erfassen"));
		assertFalse(tiles(session).contains("Neues Geschäftsjahr"));

		session.click("Buchung erfassen").set("Betrag", "300").choose("Soll", "1000 Kasse").choose("Haben", "3200 Handelserlöse").save();
		assertEquals(1, Backend.count(AccountTrx.class, By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.manual)));
		// The first manual booking adds the Bilanz and the Liquidität Ein- und Ausgang dashes.
		assertEquals(List.of("Aktionen", "Suche", "Bilanz", "Liquidität Ein- und Ausgang", "Liquidität Saldo", "Hinweise"), List.copyOf(dashes(start(session)).keySet()));
	}
}
