/*
 * Tests LisheaneRepository on the default embedded H2 database. It covers the change triggers and
 * the audit rows they write, the business year rule, sums, reading without references, plain SQL
 * returned as JSON, and column names. The static helpers repository, auditsAfter, lastAuditId,
 * businessYear and saveSale are shared with LisheanePostgresTest, so the same checks also run on
 * PostgreSQL. Audit checks read the highest audit id first and then compare only the rows written
 * after it, so rows from other tests don't matter.
 */
package lish.repository;

import static lish.JsonSession.caption;
import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Function;

import lish.JsonSession;
import lish.LisheaneTestSupport;
import lish.backend.common.NextNumberTransaction;
import lish.backend.order.SaveOrderTransaction;
import lish.frontend.admin.SettingsEditor;
import lish.model.admin.Settings;
import lish.model.common.Audit;
import lish.model.common.Numbering;
import lish.model.common.Title;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;
import lish.model.order.Position;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.json.JsonReader;
import org.minimalj.model.Model;
import org.minimalj.repository.DataSourceFactory;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * The repository on the default database, H2 in memory: audit triggers, the business year rule
 * and the helpers the application uses.
 */
public class LisheaneRepositoryTest {

	@BeforeAll
	public static void start() {
		LisheaneTestSupport.login("Admin");
	}

	/** The repository of the application is only reachable inside a transaction. */
	static <T> T repository(Function<LisheaneRepository, T> call) {
		// The intersection cast gives the lambda both Transaction and Serializable as its types;
		// inside it the backend's repository is cast to LisheaneRepository.
		return Backend.execute((Transaction<T> & Serializable) () -> call.apply((LisheaneRepository) Backend.getInstance().getRepository()));
	}

	/** table:rowid of the audit rows written after the audit row lastId. */
	static List<String> auditsAfter(long lastId) {
		// Rows are ordered by audit id, so the list follows the order of the changes; e.g. one
		// change of settings 100 gives [settings:100].
		return repository(r -> r.find(String.class, "SELECT table_ || ':' || rowid_ FROM audt WHERE id > ? ORDER BY id", 100, lastId));
	}

	static long lastAuditId() {
		// MAX over an empty audt table is null, which becomes 0, so auditsAfter(0) then takes
		// every row.
		Long id = repository(r -> r.execute(Long.class, "SELECT MAX(id) FROM audt"));
		return id != null ? id : 0;
	}

	@Test
	public void changeThroughAPageWritesAuditRow() {
		// The page is opened before the last id is read, so only the save's rows are compared.
		JsonSession session = new JsonSession().login("Admin", "123456").click(new SettingsEditor().getName());
		long lastId = lastAuditId();
		session.set(caption(Settings.$.name), "Audit AG").save();

		assertEquals("Audit AG", Backend.read(Settings.class, 100).name);
		assertEquals(List.of("settings:100"), auditsAfter(lastId));

		// every entity table has its trigger, but not the audit and numbering tables
		for (Class<?> clazz : Model.getEntityClassesRecursive(Application.getInstance().getEntityClasses())) {
			// The table name comes from the repository itself. ilike matches the trigger name
			// regardless of case. information_schema.triggers can list a trigger once per event,
			// so COUNT(DISTINCT) counts each trigger once.
			String table = repository(r -> r.name(clazz));
			int triggers = repository(r -> r.execute(Integer.class, "SELECT COUNT(DISTINCT trigger_name) FROM information_schema.triggers WHERE trigger_name ilike ?", "changetrigger_" + table));
			assertEquals(clazz == Audit.class || clazz == Numbering.class ? 0 : 1, triggers, table);
		}
	}

	@Test
	public void insertUpdateAndDeleteWriteTheRowId() {
		// Insert, update and delete of one Title write three rows with the same id. The
		// NextNumberTransaction changes Numbering, which has no trigger, so it adds no row.
		long lastId = lastAuditId();
		Title title = new Title();
		title.name = "Prof.";
		Object id = Backend.insert(title);
		title = Backend.read(Title.class, id);
		title.name = "Prof. Dr.";
		Backend.update(title);
		Backend.delete(title);
		Backend.execute(new NextNumberTransaction(Numbering.NumberType.sale));

		assertEquals(List.of("title:" + id, "title:" + id, "title:" + id), auditsAfter(lastId));
	}

	@Test
	public void noTriggersWithoutAuditing() {
		// Cleared in finally so that repositories built later in the same JVM are created with
		// auditing again.
		System.setProperty("auditing", "false");
		try {
			LisheaneRepository repository = new LisheaneRepository(DataSourceFactory.embeddedDataSource(), Application.getInstance().getEntityClasses());
			assertEquals(0, repository.execute(Integer.class, "SELECT COUNT(*) FROM information_schema.triggers"));
			repository.closeAllConnections();
		} finally {
			System.clearProperty("auditing");
		}
	}

	@Test
	public void businessYearStartsAfterTheLastOneEnds() {
		BusinessYear year2024 = businessYear(2024, 1);
		year2024.id = (Integer) Backend.insert(year2024);

		// July 2024 lies inside 2024-01-01 to 2024-12-31 and 2023 starts before it, so both are
		// refused; 2025-01-01 follows the end directly.
		assertThrows(RuntimeException.class, () -> Backend.insert(businessYear(2024, 7)));
		assertThrows(RuntimeException.class, () -> Backend.insert(businessYear(2023, 1)));
		Backend.insert(businessYear(2025, 1));
		// a year before the last one can still be changed, e.g. when it is closed
		year2024.name = "2024 abgeschlossen";
		Backend.update(year2024);

		assertEquals(List.of("2024 abgeschlossen", "2025"), Backend.find(BusinessYear.class, By.all().order(BusinessYear.$.start)).stream().map(y -> y.name).toList());
	}

	static BusinessYear businessYear(int year, int month) {
		BusinessYear businessYear = new BusinessYear();
		businessYear.start = LocalDate.of(year, month, 1);
		// The end is the day before the same date one year later, e.g. 2024-07-01 gives
		// 2025-06-30.
		businessYear.end = businessYear.start.plusYears(1).minusDays(1);
		businessYear.name = String.valueOf(year);
		businessYear.currency = "CHF";
		return businessYear;
	}

	@Test
	public void sumOfAQueryIsZeroWithoutRows() {
		// Built from the repository's own names for the Account table and its saldo and number
		// fields; the number limit is bound as the parameter.
		String query = repository(r -> "SELECT SUM(" + r.name(Account.$.saldo) + ") FROM " + r.name(Account.class) + " WHERE " + r.name(Account.$.number) + " < ?");
		// No account number is below 0, so no row matches. SQL SUM then yields null, which sum
		// answers as BigDecimal.ZERO.
		assertEquals(BigDecimal.ZERO, repository(r -> r.sum(query, 0)));

		Account account = Backend.find(Account.class, By.field(Account.$.isGroup, false)).get(0);
		account.saldo = new BigDecimal("12.50");
		Backend.update(account);
		// Integer.MAX_VALUE lets every account match; compareTo ignores scale, so 12.50 and 12.5
		// count as equal.
		assertEquals(0, new BigDecimal("12.50").compareTo(repository(r -> r.sum(query, Integer.MAX_VALUE))));
		// The static variant builds the sum from a property and a By filter, here limited to the
		// one updated account.
		assertEquals(0, new BigDecimal("12.50").compareTo(repository(r -> LisheaneRepository.sum(Account.$.saldo, By.field(Account.$.id, account.id)))));
	}

	/** A sale with two text positions, saved as the sale editors save it. */
	static Sale saveSale() {
		Sale sale = new Sale();
		// Each position refers back to the sale, and pos follows the list size, so the two texts
		// get 1 and 2.
		sale.init();
		for (String text : List.of("Beratung", "Montage")) {
			SalePosition position = new SalePosition();
			position.sale = sale;
			position.type = Position.PositionType.text;
			position.pos = sale.positions.size() + 1;
			position.text = text;
			sale.positions.add(position);
		}
		// The returned sale is the one saved by the transaction; callers use its id, number and
		// department.
		return Backend.execute(new SaveOrderTransaction<>(sale));
	}

	@Test
	public void readDontLoadReferencesLeavesOutThePositions() {
		Sale sale = saveSale();
		assertEquals(List.of("Beratung", "Montage"), Backend.read(Sale.class, sale.id).positions.stream().map(p -> p.text).toList());

		// Reads the sale's own columns and the department's id, but leaves the positions list
		// empty, although the sale has two.
		Sale read = repository(r -> r.readDontLoadReferences(Sale.class, sale.id));
		assertEquals(sale.number, read.number);
		assertEquals(sale.department.id, read.department.id);
		assertTrue(read.positions.isEmpty());
	}

	@Test
	public void plainExecuteAnswersRowsAsJson() {
		// Each row becomes a JSON object keyed by column label, upper case on H2.
		String json = repository(r -> r.plainExecute("SELECT id, name FROM settings"));
		List<?> rows = (List<?>) JsonReader.read(json);
		assertEquals("[{ID=100, NAME=" + Backend.read(Settings.class, 100).name + "}]", rows.toString());
		// A query on a column that does not exist answers text that names the column, checked here
		// by NOTHING.
		assertTrue(repository(r -> r.plainExecute("SELECT nothing FROM settings")).contains("NOTHING"));
		// a statement without rows answers its update count
		assertEquals("1", repository(r -> r.plainExecute("UPDATE settings SET name = name")));
	}

	@Test
	public void columnNamesWithoutBookkeepingColumns() {
		// Columns come in table order, upper case on H2, e.g. ID first and ACTIVE last.
		assertEquals("ID,NR,CURRENCY,ISGROUP,ESSENTIAL,SALDO,SALDOCCY,NAME,ACTIVE", repository(r -> r.getColumNames(Account.class)));
	}
}
