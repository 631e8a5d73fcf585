package lish.frontend.util;

import lish.model.stock.Stock;

import org.minimalj.frontend.form.element.ComboBoxFormElement;

/**
 * Chooses one of the active stocks. After the user changed the stock the given runnable is
 * called, for example to update the available quantities of the positions.
 */
public class StockFormElement extends ComboBoxFormElement<Stock.StockRef> {

	private final Runnable stockChanged;

	public StockFormElement(Stock.StockRef key, Runnable stockChanged) {
		super(key, Stock.StockRef.getActives(), NO_NULL_STRING);
		this.stockChanged = stockChanged;
	}

	@Override
	protected void fireChange() {
		// The runnable runs after the normal change handling. Null means no extra action.
		super.fireChange();
		if (stockChanged != null) {
			stockChanged.run();
		}
	}
}
