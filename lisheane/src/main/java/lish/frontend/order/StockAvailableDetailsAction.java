/*
 * When run, loads the stock quantities of the article ordered by stock, drops the ones without
 * quantity or with zero, and shows them in a dialog. The dialog is a table with a single close
 * action and no save action. A charge column appears only for articles whose base has charges.
 */
package lish.frontend.order;

import java.util.List;

import lish.model.order.Position;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IContent;
import org.minimalj.frontend.Frontend.ITable;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;

/**
 * Shown as the available quantity of a position; opens a dialog with the quantities of the
 * article in each stock (and charge).
 */
public class StockAvailableDetailsAction extends Action {

	private final Position.PositionArticle article;

	public StockAvailableDetailsAction(Position.PositionArticle article, String name) {
		super(name);
		this.article = article;
	}

	@Override
	public void run() {
		// signum() != 0 drops zero entries after the null check; negative quantities stay in the
		// list.
		List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article, article).order(StockQty.$.stock)) //
				.stream().filter(sq -> sq.qty != null && sq.qty.signum() != 0).toList();
		// The article base is null-checked first; without a base, or without charges, only stock
		// and qty are shown.
		Object[] columns = article.articleBase != null && article.articleBase.hasCharges() //
				? new Object[] { StockQty.$.stock, StockQty.$.articleCharge, StockQty.$.qty } //
				: new Object[] { StockQty.$.stock, StockQty.$.qty };
		Frontend.showDialog(new StockAvailableDetailsDialog(stockQtys, columns));
	}

	private class StockAvailableDetailsDialog implements Page.Dialog {
		private final ITable<StockQty> table;

		public StockAvailableDetailsDialog(List<StockQty> stockQtys, Object[] columns) {
			// The anonymous listener overrides nothing, so rows have no actions.
			table = Frontend.getInstance().createTable(columns, false, new Frontend.TableActionListener<StockQty>() {
			});
			table.setObjects(stockQtys);
		}

		@Override
		public String getTitle() {
			return "Lagerbestand " + Rendering.toString(article);
		}

		@Override
		public IContent getContent() {
			return table;
		}

		@Override
		public List<Action> getActions() {
			return List.of(getCancelAction());
		}

		@Override
		public Action getSaveAction() {
			// No save action: the dialog only shows data.
			return null;
		}

		@Override
		public Action getCancelAction() {
			return new CloseAction();
		}

		private class CloseAction extends Action {
			public CloseAction() {
				super("Schliessen");
			}

			@Override
			public void run() {
				// Closes exactly this dialog instance through the outer reference.
				Frontend.closeDialog(StockAvailableDetailsDialog.this);
			}
		}
	}
}
