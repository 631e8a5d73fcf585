/*
 * Opens the real main window once for the whole class and inspects its Swing components.
 * openMainWindow puts a SwingFrontend into Frontend's private static field by reflection, starts
 * the backend and lets LishStartEditor.finished build the frame, which all tests then share. Every
 * Swing access goes through onEdt, which runs a callable on the event dispatch thread and rethrows
 * its failure on the test thread. Clicks that open a dialog or a file chooser are posted with
 * invokeLater, and the test thread then polls the visible windows until the dialog appears.
 */
package lish;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import lish.backend.finance.AccountTransaction;
import lish.frontend.finance.BusinessYearCreator;
import lish.frontend.swing.SwingLiquidityInOutPage;
import lish.frontend.swing.SwingLiquiditySaldoPage;
import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.swing.FrameManager;
import org.minimalj.frontend.impl.swing.SwingFrame;
import org.minimalj.frontend.impl.swing.toolkit.SwingDialog;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.repository.query.By;

/**
 * The main window of the desktop program as the start editor opens it, on a display only. The
 * frontend is set without Lish.initFrontend: its expiry check (in force) would end the program.
 */
public class LishWindowTest {

	/**
	 * Shared by all tests. frame stays null if the display assumption aborts the setup.
	 */
	private static Lish lish;
	private static SwingFrame frame;

	@BeforeAll
	public static void openMainWindow() throws Exception {
		// Without a DISPLAY variable, or on a headless environment, the whole class is skipped
		// rather than failed.
		Assumptions.assumeTrue(System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless(), "needs a display");
		lish = new Lish();
		Application.setInstance(lish);
		onEdt(() -> {
			// Reflection reaches the private static field, hence null as the target object in set.
			Field instance = Frontend.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, new SwingFrontend());
			return null;
		});
		Backend.getInstance();
		// what the start editor does once the company is chosen
		onEdt(() -> {
			// After this call, the first navigation frame of the FrameManager is the window it
			// opened.
			new LishStartEditor().finished(null);
			return null;
		});
		frame = FrameManager.getInstance().getNavigationFrames().get(0);
	}

	@AfterAll
	public static void closeMainWindow() throws Exception {
		// Null when openMainWindow stopped early, for instance on a headless run.
		if (frame != null) {
			onEdt(() -> {
				frame.dispose();
				return null;
			});
		}
	}

	@Test
	public void menusHoldTheNavigationGroups() throws Exception {
		List<List<String>> menus = onEdt(() -> {
			JMenuBar menuBar = frame.getJMenuBar();
			List<List<String>> texts = new ArrayList<>();
			for (int i = 0; i < menuBar.getMenuCount(); i++) {
				JMenu menu = menuBar.getMenu(i);
				List<String> menuTexts = new ArrayList<>(List.of(menu.getText()));
				// Only JMenuItems are listed, so separators drop out; a JMenu is itself a
				// JMenuItem, so submenus appear by their titles.
				Arrays.stream(menu.getMenuComponents()).filter(c -> c instanceof JMenuItem).forEach(c -> menuTexts.add(((JMenuItem) c).getText()));
				texts.add(menuTexts);
			}
			return texts;
		});
		assertEquals(List.of("Fenster", "Anzeige", "Favoriten", "Verkauf", "Lager", "Einkauf", "Buchhaltung", "Auswertungen", "Admin"), menus.stream().map(m -> m.get(0)).toList());
		// the plain navigation actions close the window menu
		List<String> windowMenu = menus.get(0);
		// Only the last three entries of the window menu are compared.
		assertEquals(List.of("Navigation sichtbar", "Start", "Artikel"), windowMenu.subList(windowMenu.size() - 3, windowMenu.size()));
		// Index 8 is the ninth menu, Admin, with its title first.
		assertEquals(List.of("Admin", "Einstellungen", "Druckformat", "Stammdaten", "Über Lisheane"), menus.get(8));
	}

	@Test
	public void frameTakesTheSizeGivenForTheScreen() throws Exception {
		// In both cases the frame is 80 pixels narrower and lower than the screen; for 1280 by 900
		// the MAX_VALUE size stands for a maximized frame.
		assertEquals(new Dimension(1840, 1000), lish.getFrameSize(new Dimension(1920, 1080)));
		assertEquals(new Dimension(1520, 920), lish.getFrameSize(new Dimension(1600, 1000)));
		assertEquals(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE), lish.getFrameSize(new Dimension(1280, 900)));

		Dimension size = lish.getFrameSize(Toolkit.getDefaultToolkit().getScreenSize());
		// For the actual screen, the MAX_VALUE case is checked through the MAXIMIZED_BOTH bits of
		// the extended state, and any other size must equal the frame's size.
		if (size.width == Integer.MAX_VALUE) {
			assertEquals(JFrame.MAXIMIZED_BOTH, onEdt(() -> frame.getExtendedState()) & JFrame.MAXIMIZED_BOTH);
		} else {
			assertEquals(size, onEdt(() -> frame.getSize()));
		}
	}

	@Test
	public void newMenuOfTheToolBarOpensTheEditors() throws Exception {
		JPopupMenu popup = onEdt(() -> {
			// The tool bar is the NORTH component of the content pane's BorderLayout, and the "Neu
			// erstellen ..." button is its first component.
			LishToolBar toolBar = (LishToolBar) ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.NORTH);
			JButton button = (JButton) toolBar.getComponent(0);
			assertEquals("Neu erstellen ...", button.getText());
			button.doClick();
			// The popup opened by the click is the first element of the menu selection path.
			return (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		});
		List<String> titles = new ArrayList<>();
		for (Component component : popup.getComponents()) {
			if (component instanceof JMenuItem item) {
				// invokeLater returns at once, so the test thread can poll for the dialog while
				// the click is still being handled.
				SwingUtilities.invokeLater(item::doClick);
				SwingDialog dialog = waitForDialog();
				titles.add(dialog.getTitle());
				// Each dialog is closed before the next item is clicked; waitForDialog returns the
				// first visible SwingDialog, so a dialog left open would be found again.
				onEdt(() -> {
					dialog.closeDialog();
					return null;
				});
			}
		}
		// Several dialog titles differ from their menu texts, such as "Verkauf mit Lieferung
		// erfassen".
		assertEquals(List.of("Verkauf mit Lieferung erfassen", "Direktverkauf", "Dienstleistung erfassen", "Person", "Kontakt", "Neuer Artikel", "Buchung erfassen"), titles);
	}

	@Test
	public void startPageShowsBalanceAndLiquidityOnceBooked() throws Exception {
		// Before any booking the start page has only four dashes.
		assertEquals(List.of("Aktionen", "Erste Schritte", "Suche", "Hinweise"), dashes());

		BusinessYear year = new BusinessYear();
		year.start = LocalDate.now().minusMonths(3);
		year.end = year.start.plusYears(1).minusDays(1);
		year.name = String.valueOf(year.start.getYear());
		year.currency = Settings.get().currency;
		year.businessYearEditMode = BusinessYear.BusinessYearEditMode.einzelfirmaVereinfacht;
		year.accounts = Backend.find(Account.class, By.ALL);
		// Opening balances of 500 on 1000 and -500 on 2800 add up to zero; every other account
		// opens at 0.
		Map<Integer, String> opening = Map.of(1000, "500", 2800, "-500");
		year.accounts.forEach(a -> a.saldo = new BigDecimal(opening.getOrDefault(a.number, "0")));
		Backend.execute(new BusinessYearCreator.OpenBusinessYearTransaction(year));
		AccountTrx accountTrx = new AccountTrx();
		accountTrx.date = LocalDate.now();
		accountTrx.sollAccount = Backend.find(Account.class, By.field(Account.$.number, 1000)).get(0);
		// Debits 1000 and credits 3200 with 80.
		accountTrx.habenAccount = Backend.find(Account.class, By.field(Account.$.number, 3200)).get(0);
		accountTrx.amount = new BigDecimal("80");
		Backend.execute(new AccountTransaction(accountTrx));

		List<Object> content = new ArrayList<>();
		// The booked year adds three dashes, the balance and the two liquidity charts, between
		// Suche and Hinweise.
		assertEquals(List.of("Aktionen", "Erste Schritte", "Suche", "Bilanz", "Liquidität Ein- und Ausgang", "Liquidität Saldo", "Hinweise"), dashes(content));
		// Each chart is an inner content class of its page, so the enclosing class identifies
		// which page drew it.
		assertEquals(List.of(SwingLiquidityInOutPage.class, SwingLiquiditySaldoPage.class), content.stream().map(c -> c.getClass().getEnclosingClass()).toList());
	}

	/** The titles of the start page's dashes. */
	private static List<String> dashes(List<Object> charts) throws Exception {
		return onEdt(() -> {
			List<String> titles = new ArrayList<>();
			// The default page is built and walked inside SwingFrontend.run for the frame, on the
			// event dispatch thread.
			SwingFrontend.run(frame, () -> collect((Component) lish.createDefaultPage().getContent(), titles, charts));
			return titles;
		});
	}

	@Test
	public void filePickerListsFoldersAndKeepsItsFileWhenTheChooserClearsTheSelection(@TempDir Path folder) throws Exception {
		FilepickerFormElement picker = onEdt(() -> new FilepickerFormElement(LishConfiguration.$.existingDatabaseFile));
		// The picker's button is stored as the "JTextField.trailingComponent" client property of
		// its component.
		JButton button = (JButton) ((JComponent) picker.getComponent()).getClientProperty("JTextField.trailingComponent");
		// The click is posted with invokeLater so the chooser dialog can open while the test
		// thread polls for it.
		SwingUtilities.invokeLater(() -> button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
		JFileChooser chooser = null;
		// Up to 100 tries at 100 ms each, about ten seconds in all; chooser stays null if none
		// opens.
		for (int i = 0; chooser == null && i < 100; i++) {
			Thread.sleep(100);
			chooser = onEdt(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isVisible() && w instanceof JDialog dialog && dialog.getContentPane().getComponent(0) instanceof JFileChooser)
					.map(w -> (JFileChooser) ((JDialog) w).getContentPane().getComponent(0)).findFirst().orElse(null));
		}
		JFileChooser fileChooser = Objects.requireNonNull(chooser, "no file chooser opened");
		String file = folder.resolve("papeterie.mv.db").toString();
		// The filter is read before the selection changes, with a folder as input.
		boolean listsFolders = onEdt(() -> fileChooser.getFileFilter().accept(folder.toFile()));
		try {
			onEdt(() -> {
				fileChooser.setSelectedFile(new File(file));
				// Setting a file and then clearing the selection checks that the picker keeps the
				// file once the chooser drops its selection.
				fileChooser.setSelectedFile(null);
				return null;
			});
		} finally {
			// Cancelling in finally closes the chooser dialog even if the selection steps throw.
			onEdt(() -> {
				fileChooser.cancelSelection();
				return null;
			});
		}
		assertTrue(listsFolders);
		// Read after the chooser is closed: the value is still the file set before the selection
		// was cleared.
		assertEquals(file, onEdt(picker::getValue));
	}

	private static List<String> dashes() throws Exception {
		return dashes(new ArrayList<>());
	}

	private static void collect(Component component, List<String> titles, List<Object> charts) {
		// The order of the checks matters: JLabel and ChartPanel are also Containers. A label
		// outside a DashContainer falls through to the recursion, and a ChartPanel is collected
		// without descending into it.
		if (component instanceof JLabel label && label.getParent() != null && label.getParent().getClass().getSimpleName().equals("DashContainer")) {
			titles.add(label.getText());
		} else if (component instanceof ChartPanel) {
			charts.add(component);
		} else if (component instanceof Container container) {
			Arrays.stream(container.getComponents()).forEach(c -> collect(c, titles, charts));
		}
	}

	private static SwingDialog waitForDialog() throws Exception {
		for (int i = 0; i < 100; i++) {
			// Returns the first visible SwingDialog, polling up to 100 times 100 ms, and fails
			// with an AssertionError after that.
			SwingDialog dialog = onEdt(() -> (SwingDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof SwingDialog && w.isVisible()).findFirst().orElse(null));
			if (dialog != null) {
				return dialog;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog opened");
	}

	/**
	 * Must not be called on the event dispatch thread itself, since SwingUtilities.invokeAndWait
	 * throws an Error there. Nested calls would fail for the same reason.
	 */
	private static <T> T onEdt(Callable<T> callable) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(callable.call());
			} catch (Throwable x) {
				failure.set(x);
			}
		});
		// Errors, such as AssertionError from an assertion inside a callable, are rethrown as they
		// are. Any other throwable from Callable.call is an Exception, so the cast holds.
		if (failure.get() instanceof Error error) {
			throw error;
		} else if (failure.get() != null) {
			throw (Exception) failure.get();
		}
		return result.get();
	}
}
