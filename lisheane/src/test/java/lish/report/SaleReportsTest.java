/*
 * Saves the sales and article stock once, then opens each report through a JSON session and
 * compares its table rows. Reports are found by menu title, and the sales reports are limited to
 * the period through their Von and Bis fields. The Gruppierung and Analyse choices switch a report
 * to another view in the same session.
 */
package lish.report;

import static lish.frontend.sale.SaleFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.JsonSession;
import lish.LisheaneTestSupport;
import lish.model.article.Article;
import lish.model.person.Person;
import lish.model.sale.Sale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonPageManager;

/**
 * The reports of the Auswertungen menu (user with the sale role) on sales of the first quarter of
 * 2025 (Anna 700, Beat 150, Carla 100, Dora 50), one sale before it and a draft, and on the stock
 * of four articles.
 */
public class SaleReportsTest {

	private static Article cup, plate, jug, spoon;

	@BeforeAll
	public static void createSalesAndStock() {
		System.setProperty("MjDevMode", "true");
		LisheaneTestSupport.login("Dev");
		Frontend.setInstance(new JsonFrontend());
		JsonFrontend.setSession(new JsonPageManager());
		Person anna = customer("Anna", "Muster", "8001", "Zürich"), beat = customer("Beat", "Beispiel", "3011", "Bern");
		Person carla = customer("Carla", "Test", "4051", "Basel"), dora = customer("Dora", "Probe", "6003", "Luzern");
		cup = article("Tasse", "10.00", 100);
		plate = article("Teller", "25.00", 20);
		// Only the plate gets a purchase price, so its stock value uses 12.00 while the other
		// articles use their sale price.
		plate.purchasePrice = new BigDecimal("12.00");
		Backend.update(plate);
		jug = article("Krug", "50.00", 2);
		spoon = article("Löffel", "2.00", 30);

		// Delivery sales leave stock untouched until delivered, so the stock report still sees the
		// initial quantities, such as 100 cups and 2 jugs.
		sale(anna, "2025-01-10", Sale.SaleStatus.open, cup, 45, jug, 5);
		sale(beat, "2025-02-15", Sale.SaleStatus.open, plate, 6);
		sale(carla, "2025-02-20", Sale.SaleStatus.open, cup, 10);
		sale(dora, "2025-03-03", Sale.SaleStatus.open, jug, 1);
		// The sale before the period and the draft below count in no sales report.
		sale(beat, "2024-12-31", Sale.SaleStatus.open, jug, 10);
		sale(carla, "2025-01-20", Sale.SaleStatus.draft, jug, 5);
	}

	private static void sale(Person customer, String date, Sale.SaleStatus status, Object... articlesAndQtys) {
		// Date and status are set after newSale and before saving, so they replace the fixture's
		// values.
		Sale sale = newSale(Sale.SaleType.delivery, customer, articlesAndQtys);
		sale.date = LocalDate.parse(date);
		sale.status = status;
		save(sale);
	}

	private static JsonSession report(String title) {
		return new JsonSession().login("Dev", "1234").click(title).set("Von", "01.01.2025").set("Bis", "31.03.2025");
	}

	@Test
	public void saleReportSumsTheSalesOfThePeriodPerCustomerArticleAndMonth() {
		JsonSession session = report("Umsatz");
		// Customer totals: 45 × 10.00 + 5 × 50.00 = 700.00, 6 × 25.00 = 150.00, 10 × 10.00 =
		// 100.00 and 1 × 50.00 = 50.00, sorted by turnover.
		assertEquals(List.of(List.of("Muster, Anna", "700.00"), List.of("Beispiel, Beat", "150.00"), List.of("Test, Carla", "100.00"), List.of("Probe, Dora", "50.00")), session.rows());

		session.choose("Gruppierung", "Nach Artikel");
		// Per article: cups 45 + 10 = 55 for 550.00, jugs 5 + 1 = 6 for 300.00 and plates 6 for
		// 150.00, ordered by turnover rather than quantity.
		assertEquals(List.of(List.of(cup.number + " - Tasse", "55", "550.00"), List.of(jug.number + " - Krug", "6", "300.00"), List.of(plate.number + " - Teller", "6", "150.00")), session.rows());

		session.choose("Gruppierung", "Nach Monat");
		// Each sale counts in its own month. The second month sums 150.00 + 100.00 = 250.00.
		assertEquals(List.of(List.of("01.2025", "700.00"), List.of("02.2025", "250.00"), List.of("03.2025", "50.00")), session.rows());
	}

	@Test
	public void saleAbcRanksCustomersAndArticlesByTurnover() {
		JsonSession session = report("ABC-Analyse Verkauf");
		// class A while the ones before make less than 80 %, B while less than 95 %
		assertEquals(List.of(List.of("1", "Muster, Anna", "700.00", "70.0", "70.0", "A"), List.of("2", "Beispiel, Beat", "150.00", "15.0", "85.0", "A"),
				List.of("3", "Test, Carla", "100.00", "10.0", "95.0", "B"), List.of("4", "Probe, Dora", "50.00", "5.0", "100.0", "C")), session.rows());

		session.choose("Analyse", "Artikel");
		// The article shares of 1000.00 are 55, 30 and 15 %. The plate falls in B because 85 %
		// come before it.
		assertEquals(List.of(List.of("1", cup.number + " - Tasse", "55", "550.00", "55.0", "55.0", "A"), List.of("2", jug.number + " - Krug", "6", "300.00", "30.0", "85.0", "A"),
				List.of("3", plate.number + " - Teller", "6", "150.00", "15.0", "100.0", "B")), session.rows());
	}

	@Test
	public void stockAbcRanksArticlesByStockValueAtPurchasePriceOrElsePrice() {
		// Stock value is quantity × purchase price, or × price where there is none: 100 × 10.00,
		// 20 × 12.00, 2 × 50.00 and 30 × 2.00, together 1400.00. The cups thus hold 1000 / 1400 =
		// 71.4 %, shown with an apostrophe as thousands separator.
		JsonSession session = new JsonSession().login("Dev", "1234").click("Lagerwert");
		assertEquals(List.of(List.of("1", cup.number + " - Tasse", "100", "1’000.00", "71.4", "71.4", "A"), List.of("2", plate.number + " - Teller", "20", "240.00", "17.1", "88.6", "A"),
				List.of("3", jug.number + " - Krug", "2", "100.00", "7.1", "95.7", "B"), List.of("4", spoon.number + " - Löffel", "30", "60.00", "4.3", "100.0", "C")), session.rows());
	}
}
