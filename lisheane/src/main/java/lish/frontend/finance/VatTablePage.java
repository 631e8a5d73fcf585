/*
 * Lists all VAT entries. What the page offers depends on the current user's role. Admins get new,
 * edit, activate and deactivate actions and an active column. Other users get no actions and see
 * only country and description. Activate and deactivate share one implementation. The subclass
 * only changes what `isActivate` returns, and that value decides both which rows are saved and
 * when the action is enabled.
 */
package lish.frontend.finance;

import java.util.Arrays;
import java.util.List;

import lish.model.common.Dbo;
import lish.model.finance.Vat;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;

public class VatTablePage extends SimpleTableEditorPage<Vat> {

	@Override
	public List<Action> getTableActions() {
		// The role is checked on each call, not cached.
		if (Subject.currentHasRole("admin")) {
			return Arrays.asList(
					new TableNewObjectEditor(),
					new TableEditor(),
					new ActivateTableAction(),
					new DeactivateTableAction()
			);
		} else {
			return List.of();
		}
	}

	/**
	 * Multiselect lets activate and deactivate work on several entries at once.
	 */
	@Override
	protected boolean allowMultiselect() {
		return true;
	}

	@Override
	protected Object[] getColumns() {
		if (Subject.currentHasRole("admin")) {
			return new Object[] {
					Vat.$.country,
					Vat.$.description,
					new Dbo.ActiveColumn(Vat.$.active)
			};
		} else {
			return new Object[] {
					Vat.$.country,
					Vat.$.description
			};
		}
	}
	
	@Override
	protected List<Vat> load() {
		return Backend.find(Vat.class, By.ALL);
	}
	
	@Override
	protected Form<Vat> createForm(boolean editable, boolean newObject) {
		Form<Vat> form = new Form<>(editable, 2, Form.DEFAULT_COLUMN_WIDTH);
		form.line(Vat.$.country, "");
		form.line(Vat.$.description);
		return form;
	}

	/**
	 * The inherited `run` and `accept` logic now targets active rows and switches them off.
	 */
	public static class DeactivateTableAction extends ActivateTableAction {
		@Override
		protected boolean isActivate() {
			return false;
		}
	}

	public static class ActivateTableAction extends TablePage.AbstractObjectsAction<Vat> {

		protected boolean isActivate() {
			return true;
		}

		@Override
		public void run() {
			// Only rows whose state differs are saved. For example, if three active rows and one
			// inactive row are selected and deactivated, three saves run.
			getSelectedObjects().stream().filter( dbo -> dbo != null && dbo.isActive() != isActivate()).forEach(dbo -> {
				dbo.active = isActivate();
				Backend.save(dbo);
			});
			// The finished listener is notified after all saves are done.
			getFinishedListener().accept(null);
		}

		@Override
		protected boolean accept(List<Vat> selection) {
			// The action is enabled when at least one selected non-null row would change.
			return selection.stream().anyMatch(dbo -> dbo != null && dbo.isActive() != isActivate());
		}
	}
}
