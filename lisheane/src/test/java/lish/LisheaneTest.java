/*
 * Starts the backend and checks what the first start creates: settings of tenant 100, one
 * numbering per number type, accounts and an Admin whose password is checked on login. A second
 * initBackend on the same database must add nothing. Dates format and parse as dd.MM.yyyy even for
 * an English locale.
 */
package lish;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.util.Locale;

import lish.LisheaneAuthentication.UserPasswordTenant;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.common.Numbering;
import lish.model.finance.Account;

import org.junit.jupiter.api.Test;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.security.model.UserData;
import org.minimalj.security.UserPasswordAuthentication.RetrieveUserTransaction;
import org.minimalj.util.DateUtils;
import org.minimalj.util.LocaleContext;

public class LisheaneTest {

	@Test
	public void startCreatesTenantAndLoginChecksPassword() {
		LisheaneTestSupport.start();

		Settings settings = Backend.read(Settings.class, 100);
		assertEquals("Firma", settings.name);
		// One Numbering row per NumberType value.
		assertEquals((long) Numbering.NumberType.values().length, Backend.count(Numbering.class, By.ALL));
		assertTrue(Backend.count(Account.class, By.ALL) > 0);

		assertNotNull(login("Admin", "123456"));
		// A wrong password yields null, not an exception.
		assertNull(login("Admin", "wrong"));

		// a second start on the same database creates no second tenant, user or account
		long accounts = Backend.count(Account.class, By.ALL);
		// Runs the backend setup again on the same in-memory database.
		Application.getInstance().initBackend();
		assertEquals(1L, Backend.count(Settings.class, By.ALL));
		assertEquals(1L, Backend.count(User.class, By.ALL));
		assertEquals(accounts, Backend.count(Account.class, By.ALL));
	}

	@Test
	public void datesAreGermanForAnEnglishBrowser() {
		LisheaneTestSupport.start();
		// The locale supplier says English, yet the dates below keep the day.month.year form.
		LocaleContext.setLocale(() -> Locale.ENGLISH);
		assertEquals("12.12.2026", DateUtils.format(LocalDate.of(2026, 12, 12)));
		assertEquals(LocalDate.of(2026, 12, 12), DateUtils.parse("12.12.2026"));
	}

	private static UserData login(String user, String password) {
		// Builds the same credentials that a login sends and runs the user lookup directly. It
		// returns the user data, or null when the password does not match.
		UserPasswordTenant userPassword = new UserPasswordTenant();
		userPassword.user = user;
		userPassword.password = password.toCharArray();
		return Backend.execute(new RetrieveUserTransaction(userPassword));
	}
}
