package lish.frontend.article;

import java.util.List;

import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;

/**
 * The quantity of each article per stock (and charge), as the stock transactions left it.
 */
public class StockQtyTablePage extends TablePage<StockQty> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { StockQty.$.article, StockQty.$.stock, StockQty.$.articleCharge, StockQty.$.qty };
	}

	@Override
	protected List<StockQty> load() {
		// Loads every stock quantity, with no filter and in no set order.
		return Backend.find(StockQty.class, By.ALL);
	}
}
