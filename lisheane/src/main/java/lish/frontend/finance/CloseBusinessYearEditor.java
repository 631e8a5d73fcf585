/*
 * Closes a business year from the year table: the action stays disabled until an open year (one
 * without closeTrx) is selected, edits that selected year, shows its name, currency, dates and
 * profit or loss, and on saving runs CloseBusinessYearTransaction in the backend, returning the
 * year as read again after closing.
 */
package lish.frontend.finance;

import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;

/**
 * Shows the profit or loss of the selected open business year and closes it on saving (see
 * CloseBusinessYearTransaction).
 */
public class CloseBusinessYearEditor extends Editor.SimpleEditor<BusinessYear> implements TablePage.ObjectAction<BusinessYear> {

	private BusinessYear businessYear;

	public CloseBusinessYearEditor() {
		setEnabled(false);
	}

	@Override
	public void selectionChanged(BusinessYear selectedObject) {
		businessYear = selectedObject;
		// A year with a closeTrx is already closed, and the transaction would reject it as well.
		setEnabled(selectedObject != null && selectedObject.closeTrx == null);
	}

	@Override
	protected BusinessYear createObject() {
		return businessYear;
	}

	@Override
	protected Form<BusinessYear> createForm() {
		Form<BusinessYear> form = new Form<>(false, 2);
		form.line(BusinessYear.$.name, BusinessYear.$.currency);
		form.line(BusinessYear.$.start, BusinessYear.$.end);
		form.line(BusinessYear.$.getProfitLoss());
		return form;
	}

	@Override
	protected BusinessYear save(BusinessYear businessYear) {
		return Backend.execute(new CloseBusinessYearTransaction(businessYear));
	}
}
