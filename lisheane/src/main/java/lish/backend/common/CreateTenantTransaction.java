/*
 * Creates a tenant. It settles the tenant id, then, running as that tenant, inserts the settings
 * and base data unless settings with that id already exist. The id is taken from the given
 * settings, and each plugin in turn may replace it. If it is still null, it becomes one above the
 * highest settings id, or 1001 when there are none. Base data follow a fixed order: the root stock
 * comes before the settings update that references it, then department, exchange rates,
 * salutations, titles, print format, discounts, numberings and accounts.
 */
package lish.backend.common;

import com.formdev.flatlaf.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import lish.Lisheane;
import lish.backend.dev.DevDataCreator;
import lish.backend.finance.InitializeAccountsTransaction;
import lish.backend.sync.common.ImportExampleExchangeRatesTransaction;
import lish.model.admin.Department;
import lish.model.admin.OrderPrintFormat;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.common.Salutation;
import lish.model.common.Title;
import lish.model.finance.Discount;
import lish.model.stock.Stock;
import lish.plugin.LisheanePlugin;
import lish.repository.LisheaneRepository;

import org.minimalj.application.Application;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

public record CreateTenantTransaction(Settings settings) implements Transaction<Integer> {
	private static final Logger LOG = Logger.getLogger(CreateTenantTransaction.class.getName());

	/**
	 * Compact constructor: settings must not be null.
	 */
	public CreateTenantTransaction {
		Objects.requireNonNull(settings);
	}

	/**
	 * Leaves the id null so execute picks one.
	 */
	public CreateTenantTransaction(String name) {
		this(settings(null, name));
	}

	public CreateTenantTransaction(int id, String name) {
		this(settings(id, name));
	}

	private static Settings settings(Integer id, String name) {
		Settings settings = new Settings();
		settings.id = id;
		settings.name = name;
		return settings;
	}

	@Override
	public Integer execute() {
		// Ermittle Tenant ID
		Integer id = settings.id;
		// Plugins are chained: each one receives the id returned by the previous one, so a plugin
		// returning 7 hands 7 to the next.
		for (LisheanePlugin plugin : ((Lisheane) Application.getInstance()).getPlugins()) {
			id = plugin.createTenant(id);
		}
		if (id == null) {
			// On an empty Settings table MAX yields null, which leads to the 1001 fallback below.
			id = sqlRepository().execute(Integer.class, "SELECT MAX(id) + 1 FROM " + $(Settings.class));
			if (id == null) {
				id = Integer.valueOf(1001);
			}
		}
		int tenant = id;

		((LisheaneRepository) repository()).executeAsTenant(() -> {
			// If settings for this id exist, nothing is created and the id is still returned.
			Settings result = read(Settings.class, tenant);
			if (result != null) {
				LOG.finest("Settings schon vorhanden: " + result.id + ", Name: " + result.name);
			} else {
				LOG.fine("Erstelle Settings: " + tenant + ", Name: " + settings.name);
				// The id is set before the insert so the settings row carries the tenant id.
				settings.id = tenant;

				initSettings();

					if (LisheaneRepository.isMultiTenant()) {
						repository().insert(settings);
						createBaseData();
					} else {
						repository().insert(settings);
						createBaseData();
					}
			}
		}, tenant);
		return tenant;
	}

	private void initSettings() {
		// Empty postal names or country are filled from the tenant name and country.
		if (StringUtils.isEmpty(settings.postal.names)) {
			settings.postal.names = settings.name;
			settings.postal.country = settings.country;
		}
		if (StringUtils.isEmpty(settings.postal.country)) {
			settings.postal.names = settings.name;
			settings.postal.country = settings.country;
		}
	}

	private Void createBaseData() {
		LOG.finest("Erstelle Lagerplatz");
		// The settings row was inserted without a root stock, so it is updated once the stock has
		// an id.
		settings.rootStock = Stock.StockRef.of(createStock());
		update(settings);

		LOG.finest("Erstelle Departmentent");
		createDepartment();

		LOG.finest("Erstelle Wechselkurse");
		new ImportExampleExchangeRatesTransaction().execute();

		createSalutations();
		createTitles();

		LOG.finest("Erstelle OrderPrintFormat");
		OrderPrintFormat orderPrintFormat = new OrderPrintFormat();
		// The print format shares its id with the settings.
		orderPrintFormat.id = settings.id;
		orderPrintFormat.footerType = OrderPrintFormat.FooterType.centered;
		orderPrintFormat.footerLine1 = settings.postal.renderAsLine(settings);
		if (Configuration.isDevModeActive()) {
			// Only in dev mode is a logo loaded from the classpath.
			try (InputStream in = DevDataCreator.class.getClassLoader().getResourceAsStream("logo_mj.png")) {
				orderPrintFormat.logo = in.readAllBytes();
			} catch (IOException x) {
				// The IOException is rethrown unchecked.
				throw new RuntimeException(x);
			}
		}
		repository().insert(orderPrintFormat);

		createDiscount();

		LOG.fine("Erstelle NumberPrefixes");
		createNumbers();
		// Each NumberType must have one numbering; any other count aborts the creation.
		if (repository().count(Numbering.class, By.ALL) != Numbering.NumberType.values().length) {
			throw new IllegalStateException("Nicht die richtige Anzahl NumberPrefixes erstellt");
		}

		long numberingCount = repository().count(Numbering.class, By.ALL);
		if (numberingCount != Numbering.NumberType.values().length) {
			throw new IllegalStateException("Nicht die richtige Anzahl NumberPrefixes erstellt (" + numberingCount + " anstatt " + Numbering.NumberType.values().length + ")");
		}

		LOG.fine("Importiere Basis-Konten");
		// Accounts are initialized for the new tenant id.
		new InitializeAccountsTransaction(settings.id).execute();

		return null;

	}

	private Department createDepartment() {
		Department department = new Department();
		department.name = "Hauptsitz";
		department.main = true;
		// insert returns the generated id, which is stored on the object.
		department.id = (Integer) repository().insert(department);
		return department;
	}

	private Stock createStock() {
		Stock stock = new Stock();
		stock.name = Resources.getString("stock");
		stock.type = Stock.StockType.stock;
		stock.id = (Integer) repository().insert(stock);
		return stock;
	}

	private void createSalutations() {
		createSalutation(Salutation.SalutationType.male);
		createSalutation(Salutation.SalutationType.female);
		// The combined salutation uses its own resource key and both types.
		createSalutation("Salutation.maleAndFemale", Set.of(Salutation.SalutationType.male, Salutation.SalutationType.female));
		createSalutation(Salutation.SalutationType.familiy);
	}

	private void createSalutation(Salutation.SalutationType salutationType) {
		// The resource key is built from the enum name, so type male reads "Salutation.male".
		createSalutation("Salutation." + salutationType.name(), Set.of(salutationType));
	}

	private void createSalutation(String key, Set<Salutation.SalutationType> salutationTypes) {
		Salutation salutation = new Salutation();
		salutation.name = Resources.getString(key);
		salutation.salutationTypes.addAll(salutationTypes);
		repository().insert(salutation);
	}

	private void createTitles() {
		// The resource holds a comma-separated list; entries are trimmed, so "a, b" creates titles
		// "a" and "b".
		for (String titleName : Resources.getString("Title.values").split(",")) {
			createTitle(titleName.trim());
		}
	}

	private void createTitle(String name) {
		Title title = new Title();
		title.name = name;
		repository().insert(title);
	}

	private void createDiscount() {
		Backend.execute(new Discount.CreatePresetDiscountTransaction(), true);
	}

	private void createNumbers() {
		// Only article numbering allows custom numbers; person and employee numbers have an empty
		// prefix.
		createNumber(Numbering.NumberType.article, "ART-", true);
		createNumber(Numbering.NumberType.delivery, "LI-", false);
		createNumber(Numbering.NumberType.invoice, "RG-", false);
		createNumber(Numbering.NumberType.offer, "OF-", false);
		createNumber(Numbering.NumberType.person, "", false);
		createNumber(Numbering.NumberType.purchase, "EK-", false);
		createNumber(Numbering.NumberType.sale, "AT-", false);
		createNumber(Numbering.NumberType.intake, "AN-", false);
		createNumber(Numbering.NumberType.reminder, "MN-", false);
		createNumber(Numbering.NumberType.relocation, "RL-", false);
		createNumber(Numbering.NumberType.bill, "LR-", false);
		createNumber(Numbering.NumberType.employee, "", false);
	}

	private Numbering createNumber(Numbering.NumberType type, String prefix, boolean customNumbers) {
		Numbering numbering = new Numbering();
		numbering.type = type;
		numbering.prefix = prefix;
		numbering.customNumbers = customNumbers;
		numbering.id = (Integer) repository().insert(numbering);
		return numbering;
	}

}
