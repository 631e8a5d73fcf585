/*
 * Lists business years, newest start first, with actions to create, edit, close and reopen them.
 * Opening a row runs the editor only when the editor accepts the selection. Reopening is offered
 * only when every cached business year is closed.
 */
package lish.frontend.finance;

import java.util.List;

import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;
import org.minimalj.util.Codes;

public class BusinessYearTablePage extends SimpleTableEditorPage<BusinessYear> {

	public BusinessYearTablePage() {
	}
	
	public List<Action> getTableActions() {
		return List.of(new BusinessYearCreator(), new BusinessYearEditor(), new CloseBusinessYearEditor(), new ReopenBusinessYearAction());
	}

	@Override
	public void action(BusinessYear businessYear) {
		// A fresh editor is built per call, and selectionChanged decides whether it may run, so a
		// closed year is not opened.
		BusinessYearEditor editor = new BusinessYearEditor();
		editor.selectionChanged(businessYear);
		if (editor.isEnabled()) {
			editor.run();
		}
	}
	
	@Override
	protected Object[] getColumns() {
		return new Object[] {
				BusinessYear.$.name,
				BusinessYear.$.start,
				BusinessYear.$.end,
				BusinessYear.$.getCreateDate(),
				BusinessYear.$.getClosingDate(),
				BusinessYear.$.currency,
				BusinessYear.$.getProfitLoss(),
		};
	}
	

	@Override
	protected List<BusinessYear> load() {
		// Sorting by start descending puts the latest year at the top.
		return Backend.find(BusinessYear.class, By.all().order(BusinessYear.$.start, false));
	}
	
	@Override
	protected Form<BusinessYear> createForm(boolean editable, boolean newObject) {
		Form<BusinessYear> form = new Form<>(editable, 2, Form.DEFAULT_COLUMN_WIDTH);
		form.line(BusinessYear.$.name, "");
		form.line(BusinessYear.$.start, BusinessYear.$.end);
		return form;
	}
	
	private class ReopenBusinessYearAction extends TablePage.AbstractObjectAction<BusinessYear> {

		@Override
		protected boolean accept(BusinessYear selectedObject) {
			// The action is available only when no cached business year lacks a closing
			// transaction.
			return !Codes.get(BusinessYear.class).stream().anyMatch(b -> b.closeTrx == null);
		}

		@Override
		public void run() {
			Backend.execute(new CloseBusinessYearTransaction.ReopenBusinessYearTransaction(getSelectedObject()));
			// The table reloads so that the reopened year shows its new state.
			refresh();
		}
	}
}
