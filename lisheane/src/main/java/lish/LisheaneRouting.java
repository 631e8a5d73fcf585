/*
 * Maps route names to pages. Each register call ties a name to a page class. For pages of a single
 * record it also gives a function from page to id, a function from an id string back to a page,
 * and the name of a route registered earlier. Order and person types each get a plural route for
 * their table page and a singular route for one record. orderClasses is static, so every
 * constructor run fills the same map again with the same entries.
 */
package lish;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.backend.article.ArticleLoader;
import lish.frontend.admin.JobTablePage;
import lish.frontend.article.ArticlePage;
import lish.frontend.article.ArticleTablePage;
import lish.frontend.article.StockQtyTablePage;
import lish.frontend.common.CodesTablePage;
import lish.frontend.finance.AccountTablePage;
import lish.frontend.finance.BalanceReportPage;
import lish.frontend.finance.BusinessYearTablePage;
import lish.frontend.finance.ExpenseTablePage;
import lish.frontend.finance.ProfitLossReportPage;
import lish.frontend.finance.ReminderTablePage;
import lish.frontend.order.OrderBasePage;
import lish.frontend.person.PersonPage;
import lish.frontend.person.PersonTablePage;
import lish.frontend.purchase.BillTablePage;
import lish.frontend.purchase.IntakeTablePage;
import lish.frontend.purchase.PurchaseTablePage;
import lish.frontend.sale.DeliveryTablePage;
import lish.frontend.sale.InvoiceTablePage;
import lish.frontend.sale.OfferTablePage;
import lish.frontend.sale.SaleTablePage;
import lish.frontend.sync.FileTablePage;
import lish.model.article.ArticleView;
import lish.model.finance.Expense;
import lish.model.order.OrderBase;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.report.SaleAbcReportPage;
import lish.report.SaleReportPage;
import lish.report.StockAbcReportPage;

import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.DashboardPage;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.Routing;
import org.minimalj.frontend.page.TablePage;

public class LisheaneRouting extends Routing {
	private static final Map<Class<?>, String> orderClasses = new HashMap<>();

	public LisheaneRouting() {
		// The dashboard route does not build its page itself. It takes the application's default
		// page and casts it to DashboardPage.
		register("dashboard", DashboardPage.class, s -> (DashboardPage) Application.getInstance().createDefaultPage());
		
		register("files", FileTablePage.class);
		
		registerOrder("sale", Sale.class, SaleTablePage.class);
		registerOrder("purchase", Purchase.class, PurchaseTablePage.class);
		registerOrder("bill", Bill.class, BillTablePage.class);
		registerOrder("delivery", Delivery.class, DeliveryTablePage.class);
		registerOrder("expense", Expense.class, ExpenseTablePage.class);
		registerOrder("intake", Intake.class, IntakeTablePage.class);
		registerOrder("invoice", Invoice.class, InvoiceTablePage.class);
		registerOrder("offer", Offer.class, OfferTablePage.class);
		registerOrder("reminder", Reminder.class, ReminderTablePage.class);
		
		registerPerson("person", PersonTablePage.PagePersonType.persons);
		registerPerson("customer", PersonTablePage.PagePersonType.customers);
		registerPerson("supplier", PersonTablePage.PagePersonType.suppliers);
		
		register("articles", ArticleTablePage.class);
		// The id is the article id as a string. Integer.parseInt throws NumberFormatException for
		// a non-numeric id, and a null or empty loader result gives no page.
		register("article", ArticlePage.class, page -> page.getArticleView().articleId.toString(), id -> {
			List<ArticleView> articles = Backend.execute(new ArticleLoader(Integer.parseInt(id)));
			return articles == null || articles.isEmpty() ? null : new ArticlePage(articles.get(0), List.of());
		}, "articles");
		
		register("codes", CodesTablePage.class);		
		register("accounts", AccountTablePage.class, "codes");
		register("businessYears", BusinessYearTablePage.class, "codes");
		
		register("quantities", StockQtyTablePage.class);
		register("balanceReport", BalanceReportPage.class);
		register("profitLoss", ProfitLossReportPage.class);
		
		register("saleReportPage", SaleReportPage.class);
		register("saleAbcReportPage", SaleAbcReportPage.class);
		register("stockAbcReportPage", StockAbcReportPage.class);
		
		register("jobs", JobTablePage.class);
	}
	
	/**
	 * For example, registerOrder("delivery", Delivery.class, DeliveryTablePage.class) registers
	 * "deliveries" for the table page and "delivery" for one order. That order is read with
	 * Backend.read and shown through the page its own createPage returns.
	 */
	public <T, P extends Page> void registerOrder(String base, Class<? extends OrderBase<?, ?>> clazz, Class<? extends TablePage<?>> tablePageClass) {
		String plural = plural(base);
		register(plural, tablePageClass);
		register(base, OrderBasePage.class, page -> page.getOrderId(), id -> {
			// Integer.valueOf throws NumberFormatException for a non-numeric id. An unknown id
			// gives null, so no page.
			OrderBase<?, ?> order = Backend.read(clazz, Integer.valueOf(id));
			return order != null ? order.createPage(List.of()) : null;
		}, plural);
		// Records which base name each order class was registered under. A repeated registration
		// replaces the entry for that class.
		orderClasses.put(clazz, base);
	}

	public <T, P extends Page> void registerPerson(String base, PersonTablePage.PagePersonType pagePersonType) {
		String plural = plural(base);
		// One table page class serves three routes, told apart only by pagePersonType. For
		// example, "supplier" gives "suppliers" with the suppliers type.
		register(plural, PersonTablePage.class, id -> new PersonTablePage(pagePersonType));
		// The id taken from a person page depends on the person type of the route.
		register(base, PersonPage.class, page -> page.getPersonId(pagePersonType), id -> {
			Person person = Backend.read(Person.class, Integer.valueOf(id));
			return person != null ? new PersonPage(person) : null;
		}, plural);
	}


	/**
	 * Simple English plural: "delivery" becomes "deliveries", "sale" becomes "sales", a word
	 * already ending in "s" stays as it is. A null string throws NullPointerException; an empty
	 * string becomes "s".
	 */
	public static String plural(String singular) {
		// Only the last character decides the form. "delivery" loses its "y", while "purchase"
		// only gains an "s".
		if (singular.endsWith("y")) {
			return singular.substring(0, singular.length() - 1) + "ies";
		} else if (singular.endsWith("s")) {
			return singular;
		} else {
			return singular + "s";
		}
	}

}
