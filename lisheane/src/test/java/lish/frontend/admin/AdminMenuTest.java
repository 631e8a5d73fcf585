/*
 * Drives the admin menu through a JsonSession logged in as the Admin user. It covers the settings
 * editor, the order print format editor, the user table reached through the codes page, and the
 * about action. Each test checks what the form shows and also what the backend stored, reading
 * Settings, OrderPrintFormat and User records back directly. The backend is started once for the
 * class, so all tests share one database and see each other's changes.
 */
package lish.frontend.admin;

import static lish.JsonSession.caption;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import lish.JsonSession;
import lish.LisheaneTestSupport;
import lish.frontend.common.CodesTablePage;
import lish.model.admin.OrderPrintFormat;
import lish.model.admin.Settings;
import lish.model.admin.User;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.model.EnumUtils;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

/**
 * The Admin menu of the web frontend, used by the Admin user like in a browser.
 */
public class AdminMenuTest {

	@BeforeAll
	public static void start() {
		LisheaneTestSupport.start();
	}

	/**
	 * Returns a new session on each call, so tests share no navigation state; only the database is
	 * shared.
	 */
	private static JsonSession admin() {
		return new JsonSession().login("Admin", "123456");
	}

	@Test
	public void settingsAreShownChangedAndKept() {
		JsonSession session = admin().click(new SettingsEditor().getName());
		// Before anything is saved, the name field shows the default company name "Firma".
		assertEquals("Firma", session.component(caption(Settings.$.name)).get("value"));

		session.set(caption(Settings.$.name), "Tanzshop Muster AG").set("Strasse", "Bahnhofstrasse 1").set("PLZ", "8001").set("Ort", "Zürich");
		// The UID is entered as bare digits, and the stored value checked below is formatted:
		// "123456789" becomes "CHE-123.456.789".
		session.set(caption(Settings.$.uid), "123456789").set(caption(Settings.$.activeUnits), "Stk., Paar");
		session.choose(caption(Settings.$.centRounding), EnumUtils.getText(Settings.CentRounding.to5Cent)).save();

		Settings settings = Settings.get();
		assertEquals("Tanzshop Muster AG", settings.name);
		// No field for the postal names was set, yet postal.names equals the entered company name,
		// so the address names follow the name on save.
		assertEquals("Tanzshop Muster AG", settings.postal.names);
		assertEquals("Bahnhofstrasse 1", settings.postal.street);
		assertEquals("Zürich", settings.postal.city);
		assertEquals("CHE-123.456.789", settings.uid);
		assertEquals("Stk., Paar", settings.activeUnits);
		assertEquals(Settings.CentRounding.to5Cent, settings.centRounding);
		// The currency was never entered, so "CHF" is the value the settings keep by default.
		assertEquals("CHF", settings.currency);

		// Opening the editor again from the menu shows the stored name.
		session.click(new SettingsEditor().getName());
		assertEquals("Tanzshop Muster AG", session.component(caption(Settings.$.name)).get("value"));
	}

	@Test
	public void printFormatIsKeptUnderTheTenantAndChecked() throws IOException {
		JsonSession session = admin().click(new OrderPrintFormatEditor().getName());
		String footer = caption(OrderPrintFormat.$.footerLine1), logo = caption(OrderPrintFormat.$.logo);

		// Both entries are refused: five footer lines and bytes that are no image. The save leaves
		// a validation message on each field.
		session.set(footer, "1\n2\n3\n4\n5").set(logo, image("kein Bild".getBytes())).save();
		assertEquals("Maximal 4 Zeilen möglich", session.component(footer).get("validationMessage"));
		assertEquals("Format nicht unterstützt", session.component(logo).get("validationMessage"));
		// The refused footer did not reach the stored record.
		assertNotEquals("1\n2\n3\n4\n5", printFormat().footerLine1);

		// A 4 by 2 pixel image written as PNG gives real image bytes, which the logo check
		// accepts.
		BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		session.set(footer, "Tanzshop Muster AG\nBahnhofstrasse 1").set(logo, image(png.toByteArray()));
		session.set(caption(OrderPrintFormat.$.fontSize), "10").set(caption(OrderPrintFormat.$.marginLeft), "30").save();

		OrderPrintFormat printFormat = printFormat();
		assertEquals("Tanzshop Muster AG\nBahnhofstrasse 1", printFormat.footerLine1);
		assertArrayEquals(png.toByteArray(), printFormat.logo);
		// compareTo ignores scale, so a stored 10.00 still matches BigDecimal.TEN.
		assertEquals(0, printFormat.fontSize.compareTo(BigDecimal.TEN));
		assertEquals(30, printFormat.marginLeft);
	}

	/**
	 * The print format record is stored under the id of the Settings record, so reading it by that
	 * id finds the record the editor saved.
	 */
	private static OrderPrintFormat printFormat() {
		return Backend.read(OrderPrintFormat.class, Settings.get().id);
	}

	/**
	 * Builds the value that an upload field takes: a list with one map whose "content" is the
	 * Base64 of the bytes.
	 */
	private static List<Map<String, String>> image(byte[] bytes) {
		return List.of(Map.of("content", Base64.getEncoder().encodeToString(bytes)));
	}

	@Test
	public void usersAreCreatedEditedAndDeactivatedButNoAdmin() {
		List<String> actions = new UserTablePage().getTableActions().stream().map(Action::getName).toList();
		// Actions are picked by their position in the table's action list: the first is new, the
		// second edit and the fourth deactivate.
		String newUser = actions.get(0), editUser = actions.get(1), deactivate = actions.get(3);
		JsonSession session = admin().click(new CodesTablePage().getTitle()).open(Resources.getString(User.class));

		session.click(newUser).set(caption(User.$.login), "Lager1").set(caption(User.$.password), "lager1pw").set(Resources.getString("UserRole.stock"), true).save();
		// The expected row reads login, role, department, an empty column and a check mark; on
		// failure, all rows are shown in the message.
		assertTrue(session.rows().contains(List.of("Lager1", "stock", "Hauptsitz", "", "✓")), session.rows().toString());

		session.select("Lager1").click(editUser).set(Resources.getString("UserRole.sale"), true).save();
		assertTrue(user("Lager1").hasRole("sale") && user("Lager1").hasRole("stock"));

		// With the Admin row selected, deactivate must be disabled, so the admin user cannot be
		// deactivated from the table.
		session.select("Admin");
		assertFalse(session.enabled(deactivate));
		session.select("Lager1").click(deactivate);
		assertFalse(user("Lager1").isActive());
		assertTrue(user("Admin").isActive());
	}

	/**
	 * Returns the first user found by login; get(0) throws if there is none.
	 */
	private static User user(String login) {
		return Backend.find(User.class, By.field(User.$.login, login)).get(0);
	}

	@Test
	public void aboutShowsNameAndVersion() {
		String message = admin().click(new AboutAction().getName()).message();
		// The about message starts with the application name, then a newline, then "Version ".
		assertTrue(message.startsWith(Application.getInstance().getName() + "\nVersion "), message);
	}
}
