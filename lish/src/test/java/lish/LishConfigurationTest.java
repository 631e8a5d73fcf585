/*
 * Tests the start configuration against the real working directory and a JUnit temporary folder.
 * The class hooks save the bytes of recentDatabaseFiles.txt before the tests and restore it, or
 * delete it, after them, so each test can write its own list. Each test drives a LishConfiguration
 * directly through init, the file updaters, refreshExistingDatabase and validate. The messages
 * helper turns the validation result into texts keyed by property path. One test first writes a
 * real H2 file holding a Settings row, so that init has a company to read from it.
 */
package lish;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lish.model.admin.Settings;
import lish.repository.LisheaneRepository;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.minimalj.application.Application;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.DataSourceFactory;

/**
 * The start editor's configuration: its validation, the company of an existing file and the list
 * recentDatabaseFiles.txt, which it keeps in the working directory (set aside during the test).
 */
public class LishConfigurationTest {

	private static final Path RECENT = Paths.get("recentDatabaseFiles.txt");
	/**
	 * new File("") resolves to the working directory, and the trailing separator lets the tests
	 * compare completed relative names as PWD plus the file name.
	 */
	private static final String PWD = new File("").getAbsolutePath() + File.separator;
	/**
	 * Null means the list did not exist before the tests, which restoreRecentFiles turns into
	 * deleting it again.
	 */
	private static byte[] recentBefore;

	/**
	 * Being static, one folder serves every test of the class, so the tests use distinct file
	 * names in it.
	 */
	@TempDir
	static Path folder;

	@BeforeAll
	public static void setAsideRecentFiles() throws IOException {
		// Must come before any configuration or repository is built; the second test takes the
		// entity classes for its repository from this instance.
		Application.setInstance(new Lish());
		recentBefore = Files.exists(RECENT) ? Files.readAllBytes(RECENT) : null;
		Files.deleteIfExists(RECENT);
	}

	@AfterAll
	public static void restoreRecentFiles() throws IOException {
		if (recentBefore != null) {
			Files.write(RECENT, recentBefore);
		} else {
			Files.deleteIfExists(RECENT);
		}
	}

	@Test
	public void newCompanyNeedsNameCurrencyAndAFreeFile() throws IOException {
		// Another test may already have written a list, and test order is not fixed, so the list
		// is removed to make init choose NEW.
		Files.deleteIfExists(RECENT);
		LishConfiguration configuration = new LishConfiguration();
		configuration.init();
		assertEquals(LishConfiguration.NewOrExistingEnum.NEW, configuration.newOrExisting);

		// the file follows the name, in the working directory or in the folder chosen before
		LishConfiguration.NewDatabaseFileUpdater fileUpdater = new LishConfiguration.NewDatabaseFileUpdater();
		configuration.newName = "Muster AG";
		// With no folder chosen yet, the file lands in the working directory: "Muster AG" becomes
		// PWD + "Muster AG.mv.db".
		configuration.newDatabaseFile = fileUpdater.update(configuration.newName, configuration);
		assertEquals(PWD + "Muster AG.mv.db", configuration.newDatabaseFile);
		assertEquals(List.of(), configuration.validate());
		// Once the file points into the temporary folder, the updater keeps that folder, and an
		// empty name gives "lish.mv.db". Its result is not stored, so the URL below still comes
		// from alt.mv.db, with ".mv.db" removed.
		configuration.newDatabaseFile = folder.resolve("alt.mv.db").toString();
		assertEquals(folder.resolve("lish.mv.db").toString(), fileUpdater.update("", configuration));
		assertEquals("jdbc:h2:" + folder.resolve("alt"), configuration.getDatabaseUrl());

		configuration.newName = null;
		configuration.newCurrency = "chf";
		configuration.newDatabaseFile = folder.resolve("muster.db").toString();
		Map<String, String> messages = messages(configuration.validate());
		// The LinkedHashMap keeps the order of validate: a missing name, the ".db" suffix without
		// "mv", and the currency "chf" are all reported.
		assertEquals(List.of("newName", "newDatabaseFile", "newCurrency"), List.copyOf(messages.keySet()));
		assertEquals("Der Speicherort muss mit '.mv.db' enden", messages.get("newDatabaseFile"));

		// A file that already exists counts as taken, and the currency "CH" is reported as well.
		Path existing = Files.createFile(folder.resolve("vergeben.mv.db"));
		configuration.newName = "Muster AG";
		configuration.newCurrency = "CH";
		configuration.newDatabaseFile = existing.toString();
		messages = messages(configuration.validate());
		assertEquals(List.of("newDatabaseFile", "newCurrency"), List.copyOf(messages.keySet()));
		assertEquals("Dieser Speicherort existiert bereits für eine andere Firma", messages.get("newDatabaseFile"));
	}

	@Test
	public void existingFileShowsItsCompanyUnlessMissingOrInUse() throws Exception {
		Path file = folder.resolve("papeterie.mv.db");
		// The URL is the file path without ".mv.db", because H2 adds that suffix itself.
		String url = "jdbc:h2:" + folder.resolve("papeterie");
		LisheaneRepository repository = new LisheaneRepository(DataSourceFactory.h2DataSource(url), Application.getInstance().getEntityClasses());
		Settings settings = new Settings();
		settings.id = 100;
		settings.name = "Papeterie Meier";
		settings.country = "LI";
		repository.insert(settings);
		// SHUTDOWN closes the H2 database so that its file is no longer held when the
		// configuration opens it. Otherwise the file could be refused as in use.
		repository.plainExecute("SHUTDOWN");
		repository.closeAllConnections();
		// With this file as the only entry, init offers it as the existing database.
		Files.writeString(RECENT, file.toString());

		LishConfiguration configuration = new LishConfiguration();
		configuration.init();
		assertEquals(LishConfiguration.NewOrExistingEnum.EXISTING, configuration.newOrExisting);
		assertEquals(file.toString(), configuration.existingDatabaseFile);
		assertEquals("Papeterie Meier", configuration.existingCompany.name);
		assertEquals("Liechtenstein", configuration.getExistingCountry());
		assertTrue(configuration.isExistingValidCompany());
		assertEquals(List.of(), configuration.validate());
		assertEquals(url, configuration.getDatabaseUrl());

		// opened by another program, the file is refused and its company hidden
		try (Connection connection = DriverManager.getConnection(url)) {
			// The test's own open connection holds the file here, so the refresh cannot read it
			// and the company is no longer valid.
			configuration.refreshExistingDatabase();
			assertFalse(configuration.isExistingValidCompany());
			assertEquals(Map.of("existingDatabaseFile", "Diese Datei wird bereits verwendet oder kann nicht gelesen werden"), messages(configuration.validate()));
		}

		// The connection has been closed by the try block by now, so the same file reads again.
		configuration.refreshExistingDatabase();
		assertEquals("Papeterie Meier", configuration.existingCompany.name);

		// another file chosen in the form
		configuration.existingDatabaseFile = folder.resolve("fehlt.mv.db").toString();
		// For a file that does not exist, the updater's result makes validate report the missing
		// location.
		configuration.existingCompany = new LishConfiguration.ExistingDatabaseFileUpdater().update(configuration.existingDatabaseFile, configuration);
		assertEquals(Map.of("existingDatabaseFile", "Dieser Speicherort existiert nicht"), messages(configuration.validate()));
		// The suffix rule is reported on its own, as the only entry of the map.
		configuration.existingDatabaseFile = folder.resolve("papeterie.txt").toString();
		assertEquals(Map.of("existingDatabaseFile", "Der Speicherort muss mit '.mv.db' enden"), messages(configuration.validate()));
	}

	@Test
	public void usedFileComesFirstInTheRecentList() throws IOException {
		String other = folder.resolve("b.mv.db").toString();
		// One relative entry and one absolute entry.
		Files.writeString(RECENT, "a.mv.db\n" + other);
		LishConfiguration configuration = new LishConfiguration();
		configuration.init();
		// entries are read relative to the working directory and written so again
		assertEquals(PWD + "a.mv.db", configuration.existingDatabaseFile);

		// The used file moves to the front, and the relative entry is written back still relative.
		configuration.updateRecentDatabases(other);
		assertEquals(List.of(other, "a.mv.db"), Files.readAllLines(RECENT));
		// The absolute form of the relative entry matches that entry. It is moved to the front as
		// "a.mv.db" and not added a second time.
		configuration.updateRecentDatabases(PWD + "a.mv.db");
		assertEquals(List.of("a.mv.db", other), Files.readAllLines(RECENT));
	}

	/**
	 * Two messages for the same property path would keep only the text of the last one.
	 */
	private static Map<String, String> messages(List<ValidationMessage> validationMessages) {
		Map<String, String> messages = new LinkedHashMap<>();
		validationMessages.forEach(m -> messages.put(m.getProperty().getPath(), m.getFormattedText()));
		return messages;
	}
}
