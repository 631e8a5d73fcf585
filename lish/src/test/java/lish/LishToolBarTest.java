package lish;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import javax.swing.JMenuItem;

import lish.model.admin.Settings;
import lish.model.person.Person;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;

/**
 * The "Neu erstellen ..." menu of the tool bar, without a window (LishWindowTest opens its editors).
 */
public class LishToolBarTest {

	@BeforeAll
	public static void start() {
		Application.setInstance(new Lish());
		// The backend is started first because building the menu creates a NewPersonAction, which
		// takes a number in its constructor.
		Backend.getInstance();
	}

	@Test
	public void newMenuOffersSalesPersonContactArticleAndBooking() {
		// Separators have no text and appear as "-".
		List<String> items = Arrays.stream(new LishToolBar.LishNewPopupMenu().getComponents()).map(c -> c instanceof JMenuItem item ? item.getText() : "-").toList();
		assertEquals(List.of("Verkauf mit Lieferung", "Direktverkauf", "Dienstleistung", "-", "Person", "Kontakt", "-", "Neuer Artikel", "-", "Buchung erfassen"), items);
	}

	@Test
	public void eachNewPersonTakesItsOwnNumber() {
		// the action is made once with the tool bar and opened again and again
		LishToolBar.NewPersonAction action = new LishToolBar.NewPersonAction();
		// createObject is called twice on the same action, as happens with repeated openings from
		// the tool bar.
		Person first = action.createObject();
		Person second = action.createObject();
		assertNotNull(first.number);
		assertNotEquals(first.number, second.number);
		assertEquals(Settings.get().country, second.address.country);
	}
}
