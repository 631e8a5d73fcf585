package lish;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.Timer;

import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.common.Numbering;
import lish.model.finance.Account;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

/**
 * The start editor's save for a new company in a temporary folder: it starts the backend on the new
 * H2 file. recentDatabaseFiles.txt in the working directory is set aside during the test.
 */
public class LishStartEditorTest {

	private static final Path RECENT = Paths.get("recentDatabaseFiles.txt");
	private static byte[] recentBefore;

	@TempDir
	static Path folder;

	@BeforeAll
	public static void setAsideRecentFiles() throws IOException {
		Application.setInstance(new Lish());
		// The exact bytes are kept, or null when there is no file, so that the restore step can
		// also remove the list the save writes.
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
	public void newCompanyGetsItsFileAndIsOfferedAtTheNextStart() throws Exception {
		LishStartEditor editor = new LishStartEditor();
		// the form the editor refreshes every 5 seconds is never shown here
		Field timer = LishStartEditor.class.getDeclaredField("timer");
		timer.setAccessible(true);
		((Timer) timer.get(editor)).stop();

		LishConfiguration configuration = editor.createObject();
		configuration.newName = "Tanzhaus Muster";
		configuration.newCountry = Lish.LishConfigurationCountry.DE;
		configuration.newCurrency = "EUR";
		String file = folder.resolve("tanzhaus.mv.db").toString();
		configuration.newDatabaseFile = file;
		assertEquals(List.of(), configuration.validate());
		// Save returns the same configuration and starts the backend on the new file. Every
		// Backend call below reads that file.
		assertSame(configuration, editor.save(configuration));

		assertTrue(Files.isRegularFile(Path.of(file)));
		Settings settings = Backend.findOne(Settings.class, By.ALL);
		// The company name and country are also filled into the postal address.
		assertEquals(List.of("Tanzhaus Muster", "DE", "EUR", "Tanzhaus Muster", "DE"), List.of(settings.name, settings.country, settings.currency, settings.postal.names, settings.postal.country));
		// base data of the tenant and the one user of the desktop program, with every role
		assertTrue(Backend.count(Account.class, By.ALL) > 0);
		assertTrue(Backend.count(Numbering.class, By.ALL) > 0);
		List<User> users = Backend.find(User.class, By.ALL);
		assertEquals(List.of(LisheaneAuthentication.ANONYMOUS_LOGIN), users.stream().map(u -> u.login).toList());
		assertEquals(LisheaneAuthentication.ALL_ROLES, users.get(0).roles.stream().map(r -> r.name).toList());
		assertEquals(List.of(file), Files.readAllLines(RECENT));

		// offered first at the next start, but refused while this program has it open
		LishConfiguration next = new LishConfiguration();
		next.init();
		assertEquals(LishConfiguration.NewOrExistingEnum.EXISTING, next.newOrExisting);
		assertEquals(file, next.existingDatabaseFile);
		// This program's backend still holds the file open, so the next start cannot read it.
		assertTrue(next.isExceptionWhenReadingExistingDatabaseFile());
		assertEquals(List.of("Diese Datei wird bereits verwendet oder kann nicht gelesen werden"), next.validate().stream().map(m -> m.getFormattedText()).toList());
	}
}
