/*
 * Runs the repository checks on a PostgreSQL database of its own. The database is named after the
 * process id and created before the tests. The MjSql system properties are pointed at it, and it
 * is dropped after all tests. postgres, createDatabase and dropDatabase are package-visible so the
 * migration test can make and remove its own database with them. The audit, sale and business year
 * helpers come statically from LisheaneRepositoryTest, so these tests repeat its checks on
 * PostgreSQL: triggers, audit rows, the unique account number, sale positions and the business
 * year rule.
 */
package lish.repository;

import static lish.JsonSession.caption;
import static lish.repository.LisheaneRepositoryTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import lish.JsonSession;
import lish.LisheaneTestSupport;
import lish.frontend.admin.SettingsEditor;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.common.Audit;
import lish.model.common.Numbering;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;
import lish.model.sale.Sale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.model.Model;
import org.minimalj.repository.DataSourceFactory;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;

/**
 * The application on a PostgreSQL database of its own (created and dropped here; skipped where
 * LISH_TEST_PG_URL, LISH_TEST_PG_USER and LISH_TEST_PG_PASSWORD are not set).
 */
public class LisheanePostgresTest {

	/**
	 * Two JVMs get two different names, so runs against the same server neither share nor drop
	 * each other's database.
	 */
	private static final String DATABASE = "lish_test_" + ProcessHandle.current().pid();
	/**
	 * Set only once createDatabase has returned, so drop does nothing when the assumption skipped
	 * the class or the creation failed.
	 */
	private static boolean created;

	/**
	 * Connects to the database named in LISH_TEST_PG_URL, not the test database, because
	 * PostgreSQL cannot create or drop the database a connection is on.
	 */
	static Connection postgres() throws SQLException {
		return DriverManager.getConnection(System.getenv("LISH_TEST_PG_URL"), System.getenv("LISH_TEST_PG_USER"), System.getenv("LISH_TEST_PG_PASSWORD"));
	}

	/** Creates a database and returns its url; it is dropped with dropDatabase. */
	static String createDatabase(String name) throws SQLException {
		// Skips the calling test or class instead of failing it when no server is configured,
		// before any connection is tried.
		Assumptions.assumeTrue(System.getenv("LISH_TEST_PG_URL") != null, "LISH_TEST_PG_URL not set");
		try (Connection connection = postgres(); Statement statement = connection.createStatement()) {
			// Removes a leftover of an earlier run with the same name, so CREATE DATABASE does not
			// fail on it.
			statement.execute("DROP DATABASE IF EXISTS " + name);
			statement.execute("CREATE DATABASE " + name);
		}
		String url = System.getenv("LISH_TEST_PG_URL");
		return url.substring(0, url.lastIndexOf('/') + 1) + name;
	}

	static void dropDatabase(String name) throws SQLException {
		try (Connection connection = postgres(); Statement statement = connection.createStatement()) {
			// WITH (FORCE) ends connections still open on the database, such as those of a
			// repository, which would otherwise make the drop fail.
			statement.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
		}
	}

	@BeforeAll
	public static void start() throws SQLException {
		// The database, user and password properties are all set before the login below, so the
		// configuration is complete when it runs.
		System.setProperty("MjSqlDatabase", createDatabase(DATABASE));
		created = true;
		System.setProperty("MjSqlDatabaseUser", System.getenv("LISH_TEST_PG_USER"));
		System.setProperty("MjSqlDatabasePassword", System.getenv("LISH_TEST_PG_PASSWORD"));
		LisheaneTestSupport.login("Admin");
	}

	@AfterAll
	public static void drop() throws SQLException {
		if (created) {
			dropDatabase(DATABASE);
		}
	}

	/**
	 * pg_trigger covers the whole database, so every trigger whose name starts with changetrigger_
	 * is counted, on any table.
	 */
	private static int changeTriggers() {
		return repository(r -> r.execute(Integer.class, "SELECT COUNT(*) FROM pg_trigger WHERE tgname LIKE 'changetrigger_%'"));
	}

	@Test
	public void startsOnEmptyAndOnItsEarlierDatabase() {
		// Audit and Numbering tables get no change trigger, so the expected count is all entity
		// classes, referenced ones included, minus those two; one shared logchange function
		// exists.
		int entityTables = Model.getEntityClassesRecursive(Application.getInstance().getEntityClasses()).size();
		assertEquals(entityTables - List.of(Audit.class, Numbering.class).size(), changeTriggers());
		assertEquals(Integer.valueOf(1), repository(r -> r.execute(Integer.class, "SELECT COUNT(*) FROM pg_proc WHERE proname = 'logchange'")));

		// the same database again: schema preparation updates and the start creates nothing twice
		LisheaneRepository again = new LisheaneRepository(DataSourceFactory.create(), Application.getInstance().getEntityClasses());
		again.closeAllConnections();
		Subject.setCurrent(null);
		Application.getInstance().initBackend();
		LisheaneTestSupport.login("Admin");
		assertEquals(entityTables - 2, changeTriggers());
		assertEquals(1L, Backend.count(Settings.class, By.ALL));
		assertEquals(1L, Backend.count(User.class, By.ALL));
	}

	@Test
	public void changeThroughAPageWritesAuditRow() {
		// The editor is opened before the last audit id is read, so only rows written by the save
		// are compared.
		JsonSession session = new JsonSession().login("Admin", "123456").click(new SettingsEditor().getName());
		long lastId = lastAuditId();
		session.set(caption(Settings.$.name), "Audit AG").save();

		assertEquals("Audit AG", Backend.read(Settings.class, 100).name);
		// Exactly one audit row: the settings row with id 100.
		assertEquals(List.of("settings:100"), auditsAfter(lastId));
	}

	@Test
	public void accountNumberIsUnique() {
		Account existing = Backend.find(Account.class, By.ALL).get(0);
		Account account = new Account();
		account.number = existing.number;
		account.name = "Zweites Konto";
		account.currency = existing.currency;

		// The database refuses the duplicate number, and the count below shows the failed insert
		// left no row behind.
		assertThrows(RuntimeException.class, () -> Backend.insert(account));
		assertEquals(1L, Backend.count(Account.class, By.field(Account.$.number, existing.number)));
	}

	@Test
	public void saleWithPositionsIsSavedAndRead() {
		Sale sale = saveSale();

		assertEquals(List.of("Beratung", "Montage"), Backend.read(Sale.class, sale.id).positions.stream().map(p -> p.text).toList());
	}

	@Test
	public void businessYearStartsAfterTheLastOneEnds() {
		// 2024 runs from 2024-01-01 to 2024-12-31. July 2024 starts inside it and 2023 starts
		// before it, so both are refused. 2025-01-01 is the next day and is accepted. The older
		// 2024 can still be updated.
		BusinessYear year2024 = businessYear(2024, 1);
		year2024.id = (Integer) Backend.insert(year2024);

		assertThrows(RuntimeException.class, () -> Backend.insert(businessYear(2024, 7)));
		assertThrows(RuntimeException.class, () -> Backend.insert(businessYear(2023, 1)));
		Backend.insert(businessYear(2025, 1));
		year2024.name = "2024 abgeschlossen";
		Backend.update(year2024);

		assertEquals(List.of("2024 abgeschlossen", "2025"), Backend.find(BusinessYear.class, By.all().order(BusinessYear.$.start)).stream().map(y -> y.name).toList());
	}
}
