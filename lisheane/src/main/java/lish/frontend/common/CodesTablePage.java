/*
 * Lists one row per code class, each holding a display name and a factory for the page that
 * maintains that class; choosing a row builds a new page through the factory and shows it. load
 * gathers the rows from three sources: fixed entries that have their own table pages, every Code
 * subclass found among the application's entity classes, and the code classes that each plugin of
 * the running Lisheane application adds. It then sorts them by name.
 */
package lish.frontend.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import lish.Lisheane;
import lish.frontend.admin.UserTablePage;
import lish.frontend.finance.AccountTablePage;
import lish.frontend.finance.BusinessYearTablePage;
import lish.frontend.finance.VatMethodTablePage;
import lish.frontend.finance.VatTablePage;
import lish.frontend.hr.EmployeeTablePage;
import lish.model.admin.User;
import lish.model.common.Code;
import lish.model.common.CodeClass;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;
import lish.model.finance.Vat;
import lish.model.finance.VatMethod;
import lish.model.finance.VatValue;
import lish.model.hr.Employee;
import lish.model.stock.Stock;
import lish.plugin.LisheanePlugin;

import org.minimalj.application.Application;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.Model;
import org.minimalj.util.resources.Resources;

/**
 * The hub of the code tables: lists the code classes and opens the table of the chosen one. The
 * plain codes of the model and those the plugins add are shown in a CodeTablePage.
 */
public class CodesTablePage extends TablePage<CodesTablePage.CodeTableEntry> {

	/**
	 * A row of the hub table: the resource name of a class and the supplier of its page. The
	 * supplier is private, so it is never offered as a column.
	 */
	public static class CodeTableEntry {
		/**
		 * Key object through which getColumns refers to the name field.
		 */
		public static final CodeTableEntry $ = Keys.of(CodeTableEntry.class);

		public String name;
		/**
		 * Called on every action, so each choice of a row shows a freshly built page.
		 */
		private Supplier<Page> page;

		public CodeTableEntry() {
		}

		public CodeTableEntry(Class<?> clazz, Supplier<Page> page) {
			this.name = Resources.getString(clazz);
			this.page = page;
		}
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { CodeTableEntry.$.name };
	}

	@Override
	protected List<CodeTableEntry> load() {
		List<CodeTableEntry> entries = new ArrayList<>();
		entries.add(new CodeTableEntry(User.class, UserTablePage::new));
		entries.add(new CodeTableEntry(Vat.class, VatTablePage::new));
		entries.add(new CodeTableEntry(VatMethod.class, VatMethodTablePage::new));
		entries.add(new CodeTableEntry(Account.class, AccountTablePage::new));
		entries.add(new CodeTableEntry(BusinessYear.class, BusinessYearTablePage::new));
		entries.add(new CodeTableEntry(Employee.class, EmployeeTablePage::new));
		entries.add(new CodeTableEntry(Stock.class, () -> new CodeTablePage<>(Stock.class)));
		entries.add(new CodeTableEntry(VatValue.class, () -> new CodeTablePage<>(VatValue.class)));
		// Account is skipped because it already has its own row above, which opens
		// AccountTablePage instead of the generic code table.
		for (Class<?> clazz : Model.getEntityClassesRecursive(Application.getInstance().getEntityClasses())) {
			if (Code.class.isAssignableFrom(clazz) && clazz != Account.class) {
				entries.add(new CodeTableEntry(clazz, () -> new CodeTablePage<>(clazz)));
			}
		}
		// The cast requires that the running application is a Lisheane instance.
		for (LisheanePlugin plugin : ((Lisheane) Application.getInstance()).getPlugins()) {
			for (CodeClass codeClass : plugin.getCodeClasses()) {
				entries.add(new CodeTableEntry(codeClass.clazz(), () -> new CodeTablePage<>(codeClass.clazz())));
			}
		}
		// Sorting is by the resource string, so the shown order depends on the texts and not on
		// the order of the adds above.
		entries.sort(Comparator.comparing(entry -> entry.name));
		return entries;
	}

	@Override
	public void action(CodeTableEntry entry) {
		Frontend.show(entry.page.get());
	}
}
