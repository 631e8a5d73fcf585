/*
 * Checks that a database with legacy names is brought to today's names when a repository starts on
 * it. A first repository creates today's schema and inserts data. SQL then renames tables, columns
 * and, on PostgreSQL, enum values back to legacy names. A second repository must rename them
 * forward and keep the rows. A third start must produce the same schema listing as the second. The
 * same steps run on an embedded H2 file in a temporary directory and on a PostgreSQL database made
 * and dropped through LisheanePostgresTest's helpers.
 */
package lish.repository;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import lish.LisheaneTestSupport;
import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.minimalj.application.Application;
import org.minimalj.repository.DataSourceFactory;
import org.minimalj.repository.query.By;

/**
 * An older database with the legacy names (built here by SQL from today's schema) is renamed to
 * today's names when the repository starts on it, and a second start changes nothing.
 */
public class LisheaneRepositoryMigrationTest {

	@BeforeAll
	public static void start() {
		// Starts the application, which supplies the entity classes each repository below is built
		// with.
		LisheaneTestSupport.start();
	}

	@Test
	public void h2FileIsMigrated(@TempDir Path directory) {
		// false leaves out the tariffbase enum steps and checks, which apply only on PostgreSQL.
		migrate(DataSourceFactory.embeddedDataSource(directory.resolve("legacy").toString()), false);
	}

	@Test
	public void postgresIsMigrated() throws SQLException {
		// Its own prefix keeps it apart from LisheanePostgresTest's lish_test_ database of the
		// same process.
		String database = "lish_test_migration_" + ProcessHandle.current().pid();
		// Skips this test through the assumption in createDatabase when LISH_TEST_PG_URL is not
		// set.
		String url = LisheanePostgresTest.createDatabase(database);
		try {
			migrate(DataSourceFactory.dataSource(url, System.getenv("LISH_TEST_PG_USER"), System.getenv("LISH_TEST_PG_PASSWORD")), true);
		} finally {
			// In finally, so the database is dropped even when an assertion in migrate fails.
			LisheanePostgresTest.dropDatabase(database);
		}
	}

	private static LisheaneRepository repository(DataSource dataSource) {
		return new LisheaneRepository(dataSource, Application.getInstance().getEntityClasses());
	}

	private void migrate(DataSource dataSource, boolean postgres) {
		// This first repository creates today's schema; the group account, settings row 100 and an
		// empty AccountConfiguration give the migration rows to carry over.
		LisheaneRepository legacy = repository(dataSource);
		Account liquid = new Account();
		liquid.number = 10;
		liquid.name = "Flüssige Mittel";
		liquid.currency = "CHF";
		liquid.isGroup = true;
		liquid.id = (Integer) legacy.insert(liquid);
		Settings settings = new Settings();
		settings.id = 100;
		settings.name = "Alt AG";
		legacy.insert(settings);
		legacy.insert(new AccountConfiguration());

		// From here the schema has the legacy names. The liquidgroup column is renamed while its
		// table is still called accountconfiguration, before that table is renamed in the last
		// statement.
		legacy.execute("ALTER TABLE settings RENAME TO Mandant");
		legacy.execute("ALTER TABLE article RENAME COLUMN price TO vp");
		legacy.execute("ALTER TABLE article RENAME COLUMN purchaseprice TO ekp");
		legacy.execute("ALTER TABLE assortmentarticle RENAME COLUMN price TO vp");
		legacy.execute("ALTER TABLE orderprintformat RENAME COLUMN sender TO mandant");
		legacy.execute("ALTER TABLE orderprintformat RENAME COLUMN senderlogo TO mandantLogo");
		legacy.execute("ALTER TABLE orderprintformat RENAME COLUMN senderoverrecipient TO mandantOverRecipient");
		legacy.execute("ALTER TABLE accountconfiguration RENAME COLUMN liquidgroup TO cashGroup");
		legacy.execute("ALTER TABLE accountconfiguration RENAME TO settings__accountconfiguration");
		if (postgres) {
			// On PostgreSQL tariffbase is an enum type, so its values carry names too and are
			// renamed back as well.
			legacy.execute("ALTER TYPE tariffbase RENAME VALUE 'price' TO 'vp'");
			legacy.execute("ALTER TYPE tariffbase RENAME VALUE 'purchasePrice' TO 'ekp'");
		}
		// Closed so the next repository meets the legacy schema on connections of its own.
		legacy.closeAllConnections();

		LisheaneRepository migrated = repository(dataSource);
		// Both legacy tables are gone, and the settings row inserted before survives the rename of
		// Mandant back to settings.
		assertFalse(migrated.existsTable("Mandant"));
		assertFalse(migrated.existsTable("settings__accountconfiguration"));
		assertEquals("Alt AG", migrated.find(Settings.class, By.ALL).get(0).name);
		// the liquid group was empty, it is now the account numbered 10
		assertEquals(liquid.id, migrated.find(AccountConfiguration.class, By.ALL).get(0).liquidGroup.id);
		List<String> schema = schema(migrated, postgres);
		// Each entry is table.column followed by a space and the type; the space in the prefix
		// keeps e.g. article.price from matching a longer column name that starts the same way.
		for (String column : List.of("article.price", "article.purchaseprice", "assortmentarticle.price", "orderprintformat.sender", "orderprintformat.senderlogo",
				"orderprintformat.senderoverrecipient", "accountconfiguration.liquidgroup")) {
			assertTrue(schema.stream().anyMatch(c -> c.startsWith(column + " ")), column);
		}
		// The pattern looks at the column part after the dot, e.g. orderprintformat.mandantlogo
		// matches mandant.*, so no legacy column name may remain on any table.
		assertTrue(schema.stream().noneMatch(c -> c.matches(".*\\.(vp|ekp|cashgroup|mandant.*) .*")), schema::toString);
		if (postgres) {
			// Enum values keep their case, so purchasePrice is compared as written.
			assertTrue(schema.containsAll(List.of("tariffbase price", "tariffbase purchasePrice")), schema::toString);
		}
		migrated.closeAllConnections();

		LisheaneRepository again = repository(dataSource);
		// The full listing must equal the one after migration, so anything a further start changed
		// would show up here.
		assertEquals(schema, schema(again, postgres));
		again.closeAllConnections();
	}

	/** The columns with their types, on PostgreSQL also the values of the enum tariffbase. */
	private static List<String> schema(LisheaneRepository repository, boolean postgres) {
		// Names are lowercased because H2 reports unquoted names in upper case and PostgreSQL in
		// lower case. ORDER BY 1 sorts by the text itself, so two listings of the same schema
		// compare equal.
		List<String> schema = new ArrayList<>(repository.find(String.class, "SELECT LOWER(table_name) || '.' || LOWER(column_name) || ' ' || data_type FROM information_schema.columns WHERE table_schema = current_schema ORDER BY 1", 10000));
		if (postgres) {
			// unnest turns the enum's value array into one row per value, e.g. tariffbase price.
			schema.addAll(repository.find(String.class, "SELECT 'tariffbase ' || unnest(enum_range(NULL::tariffbase))", 100));
		}
		return schema;
	}
}
