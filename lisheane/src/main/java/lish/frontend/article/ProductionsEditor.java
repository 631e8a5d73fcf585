/*
 * Edits a Productions holder that starts with the given stock quantities, in a
 * StockQtyListFormElement without a fixed article, so each entry picks its own article. On save it
 * runs one StockTrxTransaction per entry, filling only the to side. The resulting stock
 * transactions come back in the order of the entries.
 */
package lish.frontend.article;

import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;

/**
 * Puts quantities of articles into stocks, each booked as stock transaction of the given type
 * (e.g. an intake of goods not bought by a purchase).
 */
public class ProductionsEditor extends Editor<ProductionsEditor.Productions, List<StockTrx>> {

	/**
	 * The entries to start with; the editor's holder gets its own list containing these same
	 * objects.
	 */
	private final List<StockQty> productions;
	private final StockTrxType type;

	public ProductionsEditor(List<StockQty> productions, StockTrxType type) {
		super(EnumUtils.getText(type));
		this.productions = productions;
		this.type = type;
	}

	@Override
	protected Productions createObject() {
		Productions newProductions = new Productions();
		// Copies the elements into a new list, so adding or removing entries does not change the
		// caller's list.
		newProductions.stockQtys.addAll(productions);
		return newProductions;
	}

	@Override
	protected Form<Productions> createForm() {
		Form<Productions> form = new Form<>();
		// No fixed article and no unit, so each entry asks for its article.
		form.line(new ArticleForm.StockQtyListFormElement(Productions.$.stockQtys, null, null));
		return form;
	}

	@Override
	protected List<StockTrx> save(Productions editedProductions) {
		List<StockTrx> result = new ArrayList<>();
		// Each entry is executed as its own backend call; if one throws, the ones before it have
		// already run and the rest are not attempted.
		for (StockQty stockQty : editedProductions.stockQtys) {
			StockTrxTransaction trx = new StockTrxTransaction();
			trx.type = type;
			trx.toArticle = stockQty.article;
			trx.toStock = stockQty.stock;
			trx.toQty = stockQty.qty;
			result.add(Backend.execute(trx));
		}
		return result;
	}

	public static class Productions {
		public static final Productions $ = Keys.of(Productions.class);

		/**
		 * Final, so the list element edits this one list.
		 */
		public final List<StockQty> stockQtys = new ArrayList<>();
	}
}
