/*
 * An editor over a StockQty, prefilled with the given article and the first active stock. On save
 * it builds a StockTrxTransaction that fills only the from side (article, stock and quantity) with
 * the values entered and runs it on the backend. It returns the resulting StockTrx. The text of
 * the transaction type is the editor's title.
 */
package lish.frontend.article;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.util.StockFormElement;
import lish.model.order.Position;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.EnumUtils;

/**
 * Takes a quantity of an article out of a stock, booked as stock transaction of the given type
 * (e.g. the material used for a service).
 */
public class ConsumationEditor extends Editor<StockQty, StockTrx> {

	private final Position.PositionArticle article;
	private final StockTrxType type;

	public ConsumationEditor(Position.PositionArticle article, StockTrxType type) {
		super(EnumUtils.getText(type));
		this.article = article;
		this.type = type;
	}

	@Override
	protected StockQty createObject() {
		StockQty stockQty = new StockQty();
		stockQty.article = article;
		// Null when there is no active stock, leaving the choice to the user.
		stockQty.stock = Stock.StockRef.getActives().stream().findFirst().orElse(null);
		return stockQty;
	}

	@Override
	protected Form<StockQty> createForm() {
		Form<StockQty> form = new Form<>();
		// The article field is given in the constructor; only the stock and the quantity are
		// chosen here.
		form.line(StockQty.$.article);
		form.line(new StockFormElement(StockQty.$.stock, null));
		form.line(StockQty.$.qty);
		return form;
	}

	@Override
	protected StockTrx save(StockQty stockQty) {
		StockTrxTransaction trx = new StockTrxTransaction();
		trx.type = type;
		trx.fromArticle = stockQty.article;
		trx.fromStock = stockQty.stock;
		// The to side stays unset: the quantity only leaves the stock.
		trx.fromQty = stockQty.qty;
		return Backend.execute(trx);
	}
}
