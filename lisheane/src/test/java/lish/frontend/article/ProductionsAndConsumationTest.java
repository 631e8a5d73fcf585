/*
 * Tests the two editors that book stock directly. ProductionsEditor turns each stock row of a
 * production into a transaction of the given type into the stock, and ConsumationEditor books one
 * quantity out of a stock. Each test checks the returned transactions, then the resulting
 * quantities through stockQtys, which gives one "stock name quantity" string per stock row.
 */
package lish.frontend.article;

import static lish.frontend.purchase.PurchaseFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import lish.LisheaneTestSupport;
import lish.model.article.Article;
import lish.model.order.Position;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Productions (new menu of the intakes) and the consumption of a service sale: the
 * quantities are booked as stock transactions of the given type.
 */
public class ProductionsAndConsumationTest {

	private static Stock.StockRef stock;

	@BeforeAll
	public static void start() {
		LisheaneTestSupport.login("Admin");
		// The first active stock of type stock; every row in both tests uses it.
		stock = Stock.StockRef.getActives(Stock.StockType.stock).get(0);
	}

	private static StockQty stockQty(Article article, String qty) {
		StockQty stockQty = new StockQty();
		stockQty.article = Article.ArticleRef.of(article);
		stockQty.stock = stock;
		stockQty.qty = new BigDecimal(qty);
		return stockQty;
	}

	@Test
	public void productionsPutTheirQuantitiesIntoTheStockAsTransactionsOfTheirType() {
		Article rack = article("P-1", "Regal", "120.00");
		Article shelf = article("P-2", "Tablar", "20.00");
		// Starts with no rows, and the rows are added to the object that createObject returns.
		ProductionsEditor editor = new ProductionsEditor(List.of(), StockTrxType.intake);
		ProductionsEditor.Productions productions = editor.createObject();
		assertTrue(productions.stockQtys.isEmpty());
		productions.stockQtys.add(stockQty(rack, "6"));
		productions.stockQtys.add(stockQty(shelf, "24"));
		// save returns one transaction per row, in row order; the id list checked below relies on
		// that order.
		List<StockTrx> trxs = editor.save(productions);

		assertEquals(List.of(StockTrxType.intake, StockTrxType.intake), trxs.stream().map(t -> t.type).toList());
		assertEquals(List.of(rack.id, shelf.id), trxs.stream().map(t -> t.toArticle.id).toList());
		// An intake has only a to side: no fromQty, and the shared stock as its target.
		assertTrue(trxs.stream().allMatch(t -> t.fromQty == null && t.toStock.id.equals(stock.id)));
		assertEquals(List.of(stock.name + " 6"), stockQtys(rack));
		assertEquals(List.of(stock.name + " 24"), stockQtys(shelf));
	}

	@Test
	public void consumationTakesItsQuantityOutOfTheChosenStock() {
		Article glue = article("C-1", "Leim", "12.50");
		// Here the rows are given to the constructor, so createObject already holds the 4 units
		// and saving books them at once.
		ProductionsEditor production = new ProductionsEditor(List.of(stockQty(glue, "4")), StockTrxType.intake);
		production.save(production.createObject());

		ConsumationEditor editor = new ConsumationEditor(new Position.PositionArticle(glue), StockTrxType.consumation);
		// The new consumption comes preset with the position's article and the stock it was booked
		// into.
		StockQty consumption = editor.createObject();
		assertEquals(glue.id, consumption.article.id);
		assertEquals(stock.id, consumption.stock.id);
		consumption.qty = new BigDecimal("1.5");
		StockTrx trx = editor.save(consumption);

		assertEquals(StockTrxType.consumation, trx.type);
		assertEquals(List.of(glue.id, stock.id), List.of(trx.fromArticle.id, trx.fromStock.id));
		assertEquals(0, new BigDecimal("1.5").compareTo(trx.fromQty));
		assertNull(trx.toQty);
		// 4 units in minus 1.5 out leaves 2.5.
		assertEquals(List.of(stock.name + " 2.5"), stockQtys(glue));
	}
}
