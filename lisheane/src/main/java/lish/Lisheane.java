/*
 * Starts the web application and answers each Minimal-J hook: resources, entity classes,
 * authentication, navigation, repository and backend setup. Each hook also consults the plugins
 * found through ServiceLoader in the constructor, and every hook walks them in discovery order.
 * Icon, repository, search and print use the first plugin that answers, and otherwise fall back to
 * a built-in default. The HTTP handler and navigation groups pass through every plugin in turn,
 * and resource bundles and file imports collect contributions from all of them. initBackend
 * registers jobs, lets plugins initialise, creates a single tenant with its users when not
 * multi-tenant, and then prepares data.
 */
package lish;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.ServiceLoader;

import javax.sql.DataSource;

import lish.backend.common.CreateTenantTransaction;
import lish.backend.dev.AccountTrxGeneratorTransaction;
import lish.backend.dev.PersonGeneratorTransaction;
import lish.backend.dev.SaleGeneratorTransaction;
import lish.backend.dev.TanzshopDataCreator;
import lish.backend.sync.ArticleImport;
import lish.backend.sync.ArticleXlsxImport;
import lish.backend.sync.FileImport;
import lish.backend.sync.PersonImport;
import lish.backend.sync.finance.Camt53Import;
import lish.batch.Scheduling;
import lish.frontend.LisheaneSearchPage;
import lish.frontend.admin.AboutAction;
import lish.frontend.admin.JobTablePage;
import lish.frontend.admin.OrderPrintFormatEditor;
import lish.frontend.admin.PasswordEditor;
import lish.frontend.admin.SettingsEditor;
import lish.frontend.article.ArticleTablePage;
import lish.frontend.article.StockQtyTablePage;
import lish.frontend.common.CodesTablePage;
import lish.frontend.common.ForgotPasswordAction;
import lish.frontend.finance.BalanceReportPage;
import lish.frontend.finance.ProfitLossReportPage;
import lish.frontend.finance.ReminderTablePage;
import lish.frontend.person.PersonTablePage;
import lish.frontend.purchase.BillTablePage;
import lish.frontend.purchase.IntakeTablePage;
import lish.frontend.purchase.PurchaseTablePage;
import lish.frontend.sale.DeliveryTablePage;
import lish.frontend.sale.InvoiceTablePage;
import lish.frontend.sale.OfferTablePage;
import lish.frontend.sale.SaleTablePage;
import lish.frontend.sync.FileTablePage;
import lish.model.admin.Department;
import lish.model.admin.OrderPrintFormat;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.article.Article;
import lish.model.article.ArticlePriceReduction;
import lish.model.article.Assortment;
import lish.model.article.SupplierAssortmentArticle;
import lish.model.common.Audit;
import lish.model.common.ExchangeRate;
import lish.model.common.Numbering;
import lish.model.common.Salutation;
import lish.model.common.Sync;
import lish.model.common.SyncSimple;
import lish.model.common.TextTemplate;
import lish.model.common.Title;
import lish.model.finance.AccountConfiguration;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.BankAccount;
import lish.model.finance.BusinessYear;
import lish.model.finance.Expense;
import lish.model.finance.VatMethod;
import lish.model.finance.VatValue;
import lish.model.hr.Employee;
import lish.model.order.Email;
import lish.model.order.OrderBase;
import lish.model.person.Contact;
import lish.model.person.PersonRelation;
import lish.model.person.PersonRelationType;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.stock.Relocation;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.plugin.LisheaneAuthenticationPlugin;
import lish.plugin.LisheanePlugin;
import lish.report.LisheaneDocumentHttpHandler;
import lish.report.OrderPdfGenerator;
import lish.report.SaleAbcReportPage;
import lish.report.SaleReportPage;
import lish.report.StockAbcReportPage;
import lish.repository.LisheaneRepository;
import lish.tango.TangoRpcHttpHandler;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.frontend.impl.web.WebApplication;
import org.minimalj.frontend.impl.web.WebServer;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.frontend.page.Routing;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Model;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.security.Authentication;
import org.minimalj.security.Subject;
import org.minimalj.security.model.UserRole;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.MultiResourceBundle;
import org.minimalj.util.resources.Resources;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class Lisheane extends WebApplication {
	
	/**
	 * Filled once in the constructor; its order decides which plugin wins first-answer hooks and
	 * in which order handlers and navigation groups are passed along.
	 */
	protected final List<LisheanePlugin> plugins = new ArrayList<>();
	
	public Lisheane() {
		// Runs before any plugin is loaded, so the plugins and later hooks all see this default
		// locale.
		Locale.setDefault(new Locale("de", "CH"));
		// Minimal-J reads the date locale once, when its date utility loads
		Configuration.set("MjDateLocale", "DE");

		// Each provider on the classpath is instantiated here; with none found, every plugin loop
		// below does nothing and the built-in behaviour applies.
		ServiceLoader.load(LisheanePlugin.class).iterator().forEachRemaining(plugins::add);
	}

	@Override
	public ResourceBundle getResourceBundle(Locale locale) {
		// The application's own bundles come first, and each plugin's bundles are appended after
		// them in plugin order.
		List<ResourceBundle> resourceBundles = loadResourceBundles(locale, getClass());
		plugins.forEach(p -> resourceBundles.addAll(p.getResourceBundle(locale)));

		return new MultiResourceBundle(resourceBundles);
	}
	
	@Override
	public InputStream getIcon() {
		// The first plugin returning a non-null stream supplies the icon; the platform icon is
		// used only when no plugin has one.
		for (LisheanePlugin plugin : plugins) {
			InputStream is = plugin.getIcon();
			if (is != null) {
				return is;
			}
		}
		return super.getIcon();
	}

	@Override
	public Class<?>[] getEntityClasses() {
		// Every persisted type must appear in this array, so a new entity class has to be listed
		// here too.
		return new Class<?>[] {
				Article.class, BusinessYear.class, 
				AccountTrx.class, AccountStornoTrx.class, BankAccount.class, AccountConfiguration.class, 
				Stock.class, StockQty.class, StockTrx.class, 
				Delivery.class, 
				Purchase.class, 
				Offer.class,
				Relocation.class,
				
				Settings.class, VatValue.class, VatMethod.class, Contact.class, TextTemplate.class, Audit.class,
				PersonRelation.class, PersonRelationType.class, Numbering.class, 
				Assortment.class, ExchangeRate.class,
				Sync.class, SyncSimple.class,
				ArticlePriceReduction.class, SupplierAssortmentArticle.class,

				Intake.class, 
				Relocation.class,
				Invoice.class, Bill.class,
				Employee.class,
				
				Reminder.class,
				
				Salutation.class, Title.class,
				
				Expense.class,
				
				OrderPrintFormat.class,
				
				Email.class
		};
	}

	/**
	 * Auditing is on by default; any value of the "auditing" setting other than "true" selects the
	 * non-auditing handler.
	 */
	protected MjHttpHandler createTangoRpcHttpHandler() {
		if ("true".equals(Configuration.get("auditing", "true"))) {
			return new TangoRpcHttpHandler();
		} else {
			return new TangoRpcHttpHandler.NoTangoRpcHttpHandler();
		}
	}
	
	protected MjHttpHandler createHttpHandler() {
		// The document handler wraps the RPC handler. Each plugin then receives the handler built
		// so far, and its return value replaces it, so the last plugin's result is what is served.
		MjHttpHandler httpHandler = new LisheaneDocumentHttpHandler(createTangoRpcHttpHandler());
		for (LisheanePlugin plugin : plugins) {
			httpHandler = plugin.createHttpHandler(httpHandler);
		}
		return httpHandler;
	}

	/**
	 * Every plugin is told about each completed transaction, in plugin order.
	 */
	public void transactionCompleted(Transaction<?> transaction) {
		plugins.forEach(p -> p.transactionCompleted(transaction));
	}

	@Override
	public AuthenticatonMode getAuthenticatonMode() {
		return AuthenticatonMode.REQUIRED;
	}
	
	@Override
	public Authentication createAuthentication() {
		// A plugin-provided authentication takes precedence. Note that orElse builds a
		// LisheaneAuthentication even when a plugin supplies one.
		return LisheaneAuthenticationPlugin.getAuthentication(plugins).orElse(new LisheaneAuthentication());
	}

	@Override
	public Page createDefaultPage() {
		return new LisheaneStartPage();
	}

	@Override
	public boolean hasSearch() {
		// The search field is offered only while a subject is logged in.
		return Subject.getCurrent() != null;
	}

	@Override
	public void search(String query) {
		// The first plugin returning true has handled the query, so the built-in search page opens
		// only when no plugin claims it.
		for (LisheanePlugin plugin : plugins) {
			if(plugin.search(query)) {
				return;
			}
		}
		new LisheaneSearchPage(query).showTableOrDetail(true);
	}
	
	/**
	 * The declaration order is the order of the groups in the navigation. hr and data have no
	 * built-in actions and appear only if a plugin fills them.
	 */
	public enum NavigationGroup {
		sale, stock, purchase, accounting, hr, report, data, admin, user
	}
	
	@Override
	public List<Action> getNavigation() {
		ActionGroup actions = new ActionGroup(null);

		// Logged out in single-tenant mode, this returns an empty list. In multi-tenant mode it
		// offers login, an optional tenant creator from a plugin, password recovery and, where
		// available, a demo login below a separator.
		if (Subject.getCurrent() == null) {
			if (LisheaneRepository.isMultiTenant()) {
				actions.add(Backend.getInstance().getAuthentication().getLoginAction());
				LisheaneAuthenticationPlugin.getTenantCreator(plugins).ifPresent(a -> actions.add(a));
				actions.add(new ForgotPasswordAction());
	
				// A plugin authentication of another type offers no demo login.
				Action demoLoginAction = Backend.getInstance().getAuthentication() instanceof LisheaneAuthentication authentication ? authentication.getDemoLoginAction() : null;
				if (demoLoginAction != null) {
					actions.addSeparator();
					actions.add(demoLoginAction);
				}
			}
			
			return actions.getItems();
		}
		
		// Once logged in, the start page and article table come first, followed by one group per
		// NavigationGroup value.
		actions.add(new PageAction(createDefaultPage(), Resources.getString("Start")));
		actions.add(new ArticleTablePage());

		for (NavigationGroup navigationGroup : NavigationGroup.values()) {
			createNavigationGroup(actions, navigationGroup);
		}

		return actions.getItems();
	}

	/**
	 * The built-in actions are added first, then each plugin may return a changed or new group. An
	 * empty group is dropped, for example 'sale' for a user without the sale role and no plugin
	 * additions.
	 */
	private void createNavigationGroup(ActionGroup navigation, NavigationGroup navigationGroup) {
		String actionGroupName = EnumUtils.getText(navigationGroup);
		ActionGroup actions = new ActionGroup(actionGroupName);
		
		switch (navigationGroup) {
		case sale:
			addNavigationSaleActions(actions);
			break;
		case stock:
			addNavigationStockActions(actions);
			break;
		case purchase:
			addNavigationPurchaseActions(actions);
			break;
		case accounting:
			addNavigationAccountingActions(actions);
			break;
		case report:
			addNavigationReportActions(actions);
			break;
		case admin:
			addNavigationAdminActions(actions);
			break;
		case user:
			addNavigationUserActions(actions);
			break;
		default:
			break;
		}
		
		for (LisheanePlugin plugin : plugins) {
			actions = plugin.addNavigationActions(navigationGroup, actions);
		}

		if (!actions.getItems().isEmpty()) {
			navigation.add(actions);
		}
	}

	/**
	 * Each built-in group checks one role of the current subject. The report group below also uses
	 * the "sale" role.
	 */
	protected void addNavigationSaleActions(ActionGroup actions) {
		if (Subject.currentHasRole("sale")) {
			actions.add(new PersonTablePage(PersonTablePage.PagePersonType.customers));
			actions.add(new OfferTablePage());
			actions.add(new SaleTablePage());
		}
	}

	protected void addNavigationStockActions(ActionGroup actions) {
		if (Subject.currentHasRole("stock")) {
			actions.add(new StockQtyTablePage());
			actions.add(new DeliveryTablePage());
			actions.add(new IntakeTablePage());
		}
	}

	protected void addNavigationPurchaseActions(ActionGroup actions) {
		if (Subject.currentHasRole("purchase")) {
			actions.add(new PersonTablePage(PersonTablePage.PagePersonType.suppliers));
			actions.add(new PurchaseTablePage());
		}
	}

	protected void addNavigationAccountingActions(ActionGroup actions) {
		if (Subject.currentHasRole("accounting")) {
			actions.add(new InvoiceTablePage());
			// Reminders are listed only in dev mode.
			if (Configuration.isDevModeActive()) {
				actions.add(new ReminderTablePage());
			}
			// The label comes from the resource key "BillTablePage.action" instead of the page's
			// default title.
			actions.add(new BillTablePage(), Resources.getString(BillTablePage.class.getSimpleName() + ".action"));
			// Both report pages are wrapped in BalanceReportPage.BusinessYearMandatoryAction
			// rather than added directly.
			actions.add(new BalanceReportPage.BusinessYearMandatoryAction(new BalanceReportPage()));
			actions.add(new BalanceReportPage.BusinessYearMandatoryAction(new ProfitLossReportPage()));
		}
	}

	protected void addNavigationReportActions(ActionGroup actions) {
		if (Subject.currentHasRole("sale")) {
			actions.add(new SaleReportPage());
			actions.add(new SaleAbcReportPage());
			actions.add(new StockAbcReportPage());
		}
	}

	/**
	 * The admin and user groups have no role check, so every logged-in subject gets them.
	 */
	protected void addNavigationAdminActions(ActionGroup actions) {
		actions.add(new SettingsEditor());
		actions.add(new OrderPrintFormatEditor());
		actions.add(new CodesTablePage());
		if (Configuration.isDevModeActive()) {
			actions.add(new JobTablePage());
		}
		// The file table appears only when the current settings have a directory configured.
		if (Settings.get().getDirectory().isPresent()) {
			actions.add(new FileTablePage());
		}
		actions.add(new AboutAction());
	}

	protected void addNavigationUserActions(ActionGroup actions) {
		actions.add(new PasswordEditor());
		actions.add(Backend.getInstance().getAuthentication().getLogoutAction());
	}

	@Override
	public Routing createRouting() {
		return new LisheaneRouting();
	}

	@Override
	public void initFrontend() {
		String mjCss = Configuration.get("MjCss", "");
		// Prepends lish.css to any configured list: "a.css" becomes "lish.css,a.css", and an empty
		// value gives just "lish.css".
		Configuration.set("MjCss", "lish.css" + (!StringUtils.isEmpty(mjCss) ? "," + mjCss : ""));
		
		plugins.forEach(p -> p.initFrontend());
	}
	
	@Override
	public Repository createRepository() {
		// The first plugin returning a non-null repository is used.
		for (LisheanePlugin plugin : plugins) {
			Repository repo = plugin.createRepository(this);
			if (repo != null) {
				return repo;
			}
		}
		
		// use the in memory repository if it is on the classpath
		try {
			// The in-memory repository is loaded by name, so it is used only when present at
			// runtime. ClassNotFoundException selects LisheaneRepository, and any other reflection
			// failure is rethrown as a RuntimeException.
			@SuppressWarnings("unchecked")
			Class<? extends DataSource> inMemoryRepositoryClass = (Class<? extends DataSource>) Class.forName("org.minimalj.repository.memory.InMemoryRepository");
			return (Repository) inMemoryRepositoryClass.getConstructor(Model.class).newInstance(this);
		} catch (ClassNotFoundException e) {
			return new LisheaneRepository(this);
		} catch (Exception e) {
			throw new RuntimeException("Memory DB konnte nicht erzeugt werden", e);
		} 
	}
	
	@Override
	public void initBackend() {
		// Demo generator jobs are registered only in multi-tenant or dev mode.
		if (LisheaneRepository.isMultiTenant() || Configuration.isDevModeActive()) {
			addDemoJobs();
		}

		// The order is scheduling, plugin backend setup, single-tenant creation, data preparation,
		// then plugin data setup.
		Scheduling.install(plugins);

		plugins.forEach(p -> p.initBackend());
		
		if (!LisheaneRepository.isMultiTenant()) {
			// The intersection cast makes the method reference a Serializable Transaction for
			// Backend.execute.
			Backend.execute((Transaction<Void> & Serializable) this::createTheTenant);
		}
		
		Backend.execute(new LisheaneRepository.PrepareDataTransaction());
		
		plugins.forEach(p -> p.initData());
	}

	/**
	 * Does its work only when no Settings row exists, so restarting on a filled repository creates
	 * no second tenant or duplicate users.
	 */
	private Void createTheTenant() {
		if (Backend.getInstance().getRepository().count(Settings.class, By.ALL) == 0) {
			Integer tenant = new CreateTenantTransaction(100, "Firma").execute();
			((LisheaneRepository) Backend.getInstance().getRepository()).executeAsTenant(() -> {
				createTheUser();
				createDevUser();
			}, tenant);
		}
		return null;
	}

	/**
	 * Creates an admin with the "admin" role and every Department code. passwordChanged is false,
	 * so the first login prompts for a new password.
	 */
	protected void createTheUser() {
		User user = new User();

		user.login = "Admin";
		// The user is stored with passwordChanged false, so the first login asks for an own password.
		user.password.setPassword("123456".toCharArray());
		user.roles.add(new UserRole("admin"));
		user.departments = Codes.get(Department.class);
		user.passwordChanged = false;

		user.id = (Integer) Backend.getInstance().getRepository().insert(user);
	}

	/**
	 * In dev mode only, this adds a user with all roles and every department. passwordChanged is
	 * true, so that user is not asked to change the password.
	 */
	protected void createDevUser() {
		if (Configuration.isDevModeActive()) {
			User user = new User();

			user.login = "Dev";
			user.password.setPassword("1234".toCharArray());
			user.roles = LisheaneAuthentication.ALL_USER_ROLES;
			user.departments = Codes.get(Department.class);
			user.passwordChanged = true;

			user.id = (Integer) Backend.getInstance().getRepository().insert(user);
		}
	}

	/**
	 * The first plugin returning non-null bytes prints the order; otherwise the built-in PDF
	 * generator does.
	 */
	public byte[] print(OrderBase<?, ?> order) {
		for (LisheanePlugin plugin : plugins) {
			byte[] print = plugin.print(order);
			if (print != null) {
				return print;
			}
		}
		
		return new OrderPdfGenerator().print(order);
	}
	
	protected void addDemoJobs() {
		try {
			// Jobs are only stored here, without triggers. storeDurably is required because Quartz
			// rejects non-durable jobs that have no trigger, and the replace flag true lets
			// repeated startups overwrite the same identities.
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			
			scheduler.addJob(JobBuilder.newJob(TanzshopDataCreator.class)
					.withIdentity("Generator Tanzshop")
					.storeDurably().build(), true);
			
			scheduler.addJob(JobBuilder.newJob(SaleGeneratorTransaction.class)
					.withIdentity("Generator Verkäufe")
					.storeDurably().build(), true);
			
			scheduler.addJob(JobBuilder.newJob(PersonGeneratorTransaction.class)
					.withIdentity("Generator Personen")
					.storeDurably().build(), true);
			
			scheduler.addJob(JobBuilder.newJob(AccountTrxGeneratorTransaction.class)
					.withIdentity("Generator Buchungen")
					.storeDurably().build(), true);
			
		} catch (SchedulerException e) {
			// Scheduler failures abort backend setup as unchecked exceptions.
			throw new RuntimeException(e);
		}
	}
	
	public List<FileImport> getFileImports() {
		// A new list is built on each call, holding the four built-in imports followed by every
		// plugin's imports.
		ArrayList<FileImport> fileImports = new ArrayList<>();
		
		fileImports.add(new PersonImport());
		fileImports.add(new ArticleXlsxImport());
		fileImports.add(new ArticleImport());
		fileImports.add(new Camt53Import());
		
		plugins.forEach(p -> fileImports.addAll(p.getFileImports()));
		
		return fileImports;
	}
	
	public List<LisheanePlugin> getPlugins() {
		// The returned view cannot be modified, but the plugin objects in it are the live
		// instances.
		return Collections.unmodifiableList(plugins);
	}

	public static void main(String[] args) {
		// Constructing the application loads the plugins before the server calls any hook.
		WebServer.start(new Lisheane());
	}
}
