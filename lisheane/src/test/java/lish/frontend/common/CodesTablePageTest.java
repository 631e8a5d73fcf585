/*
 * Checks the codes page with a plugin that adds a code class. Every code class appears as a row,
 * each row opens its table without error and keeps the codes route, and a code table can create,
 * deactivate and reactivate entries. The application is replaced before the admin user is
 * prepared, so the plugin's code class is part of the list.
 */
package lish.frontend.common;

import static lish.JsonSession.caption;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import lish.JsonSession;
import lish.LisheaneTestSupport;
import lish.Lisheane;
import lish.model.admin.Department;
import lish.model.admin.User;
import lish.model.common.CodeClass;
import lish.model.common.ExchangeRate;
import lish.model.common.Salutation;
import lish.model.common.TextTemplate;
import lish.model.common.Title;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;
import lish.model.finance.Discount;
import lish.model.finance.Vat;
import lish.model.finance.VatMethod;
import lish.model.hr.Employee;
import lish.model.stock.Stock;
import lish.plugin.LisheanePlugin;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.application.Application;
import org.minimalj.frontend.action.Action;
import org.minimalj.util.resources.Resources;

/**
 * The codes page (Admin / Stammdaten) with the code class a plugin adds.
 */
public class CodesTablePageTest {

	/**
	 * A plugin whose only contribution is the ExchangeRate code class.
	 */
	public static class ExchangeRatePlugin implements LisheanePlugin {
		@Override
		public List<CodeClass> getCodeClasses() {
			return List.of(new CodeClass(ExchangeRate.class));
		}
	}

	public static class LisheaneWithPlugin extends Lisheane {
		public LisheaneWithPlugin() {
			// Adds the plugin in the constructor, so it is registered once the application is
			// created.
			plugins.add(new ExchangeRatePlugin());
		}
	}

	@BeforeAll
	public static void start() {
		Application.setInstance(new LisheaneWithPlugin());
		// Runs after setInstance, so it works on the application with the plugin.
		LisheaneTestSupport.adminPasswordChanged();
	}

	/**
	 * Returns a new session on each call, logged in as Admin and on the codes page, so each table
	 * is opened from the list.
	 */
	private static JsonSession codes() {
		return new JsonSession().login("Admin", "123456").click(new CodesTablePage().getTitle());
	}

	@Test
	public void codesPageOpensTheTableOfEachCodeClass() {
		List<String> names = codes().rows().stream().map(row -> row.get(0)).toList();
		for (Class<?> clazz : List.of(User.class, Vat.class, VatMethod.class, Account.class, BusinessYear.class, Employee.class, Stock.class, //
				Salutation.class, Title.class, Department.class, Discount.class, TextTemplate.class, ExchangeRate.class)) {
			assertTrue(names.contains(Resources.getString(clazz)), clazz.getSimpleName() + " not in " + names);
		}

		// Opens every listed entry, the plugin's included, and fails at the first one that shows
		// no page or reports an error.
		for (String name : names) {
			JsonSession session = codes().open(name);
			assertNotNull(session.shownPage(), name);
			assertNull(session.output.get("error"), name);
		}
		// An opened code table keeps the navigation route of the codes page.
		assertEquals("/codes", ((Map<?, ?>) codes().open(Resources.getString(Account.class)).output.get("showPage")).get("navigationRoute"));
	}

	@Test
	public void codeTableCreatesAndDeactivatesEntries() {
		List<String> actions = new CodeTablePage<>(Stock.class).getTableActions().stream().map(Action::getName).toList();
		JsonSession session = codes().open(Resources.getString(Stock.class));
		// Only one stock is available before the test adds one.
		assertFalse(Stock.moreThanOneAvailable());

		// The first table action creates an entry, here a second stock.
		session.click(actions.get(0)).set(caption(Stock.$.name), "Aussenlager").save();
		assertTrue(Stock.moreThanOneAvailable());

		// The fourth action deactivates the selected entry, which brings the count of available
		// stocks back to one; the third action reactivates it.
		session.select("Aussenlager").click(actions.get(3));
		assertFalse(Stock.moreThanOneAvailable());
		session.select("Aussenlager").click(actions.get(2));
		assertTrue(Stock.moreThanOneAvailable());
	}
}
