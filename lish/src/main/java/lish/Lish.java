/*
 * The desktop entry point: main configures java.util.logging from the classpath, then starts the
 * Swing frontend with a Lish instance. initFrontend runs the parent setup, then a date-based
 * expiry check that can end the process, then LishStartEditor. The class switches authentication
 * off, creates an anonymous user instead, and builds the start page from four dashboard pages. Its
 * own menu bar turns each navigation ActionGroup into a top-level menu and lists the plain actions
 * in the window menu.
 */
package lish;

import java.awt.Dimension;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

import lish.backend.common.CreateAnonymousUserTransaction;
import lish.frontend.LisheaneSearchPage;
import lish.frontend.admin.AboutAction;
import lish.frontend.admin.JobTablePage;
import lish.frontend.admin.OrderPrintFormatEditor;
import lish.frontend.admin.SettingsEditor;
import lish.frontend.common.CodesTablePage;
import lish.frontend.finance.BalanceDash;
import lish.frontend.swing.SwingLiquidityInOutPage;
import lish.frontend.swing.SwingLiquiditySaldoPage;

import org.minimalj.application.Application;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.impl.swing.Swing;
import org.minimalj.frontend.impl.swing.SwingFrame;
import org.minimalj.frontend.impl.swing.SwingMenuBar;
import org.minimalj.frontend.impl.swing.SwingToolBar;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.frontend.page.Page;
import org.minimalj.security.Authentication;
import org.minimalj.util.resources.MultiResourceBundle;
import org.quartz.SchedulerException;

public class Lish extends Lisheane implements SwingMenuBar.SwingBarProvider {
	private static final Logger LOG = Logger.getLogger(Lish.class.getName());
	/**
	 * The expiry day of this build; checkLicense compares today's date against it.
	 */
	private static final LocalDate END_DATE = LocalDate.of(2025, 3, 31);

	@Override
	public void initFrontend() {
		super.initFrontend();

		// Runs after super.initFrontend and before the start editor, so an expired build exits
		// before any editor opens.
		checkLicense();
		
		new LishStartEditor().run();
	}

	private static void checkLicense() {
		// A compareTo result of 0 or more means today is on or after END_DATE, and the process
		// ends with exit code 0. From three weeks before that day on, every start shows a warning
		// and then continues.
		if (LocalDate.now().compareTo(END_DATE) >= 0) {
			JOptionPane.showMessageDialog(null, "Diese Version ist deaktiviert.\nBitte aktualisieren Lisheane per Download von https://download.example/ .");
			System.exit(0);
		} else if (LocalDate.now().compareTo(END_DATE.minusWeeks(3)) >= 0) {
			JOptionPane.showMessageDialog(null, "Diese Version wird in 3 Wochen deaktiviert.\nBitte aktualisieren Lisheane per Download von https://download.example/ .");
		}
	}

    @Override
    public ResourceBundle getResourceBundle(Locale locale) {
        // List order sets lookup priority. The bundle named after the runtime class ("Lish" here)
        // goes to index 0, ahead of Lisheane's bundles, and plugin bundles are appended last. The
        // no-fallback control keeps the lookup from falling back to the default locale's bundle.
        List<ResourceBundle> resourceBundles = loadResourceBundles(locale, Lisheane.class);
        String resourceBundleName = getClass().getSimpleName();
        resourceBundles.add(0, ResourceBundle.getBundle(resourceBundleName, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)));
        this.plugins.forEach(plugin -> resourceBundles.addAll(plugin.getResourceBundle(locale)));
        return new MultiResourceBundle(resourceBundles);
    }

    
    @Override
    protected MjHttpHandler createTangoRpcHttpHandler() {
    	return null;
    }
	/**
	 * Authentication is not available; createTheUser supplies an anonymous user instead.
	 */
	@Override
	public AuthenticatonMode getAuthenticatonMode() {
		return AuthenticatonMode.NOT_AVAILABLE;
	}

	@Override
	public Authentication createAuthentication() {
		return null;
	}

	@Override
	public Page createDefaultPage() {
		return new LisheaneStartPage(new LisheaneSearchPage(), new BalanceDash(), new SwingLiquidityInOutPage(), new SwingLiquiditySaldoPage()); 
	}

	@Override
	protected void addNavigationAdminActions(ActionGroup actions) {
		actions.add(new SettingsEditor());
		actions.add(new OrderPrintFormatEditor());
		actions.add(new CodesTablePage());
		// JobTablePage is offered only when the scheduler reports at least one schedule. A
		// scheduler error is logged and counts as no jobs.
		if (hasJobs()) {
			actions.add(new JobTablePage());
		}
		actions.add(new AboutAction());
	}

	@Override
	protected void addNavigationUserActions(ActionGroup actions) {
	}

	private boolean hasJobs() {
		try {
			return !JobTablePage.getScheduleInfos().isEmpty();
		} catch (SchedulerException e) {
			LOG.warning("Could not get schedule infos: " + e.getLocalizedMessage());
			return false;
		}
	}
	
	@Override
	public Dimension getFrameSize(Dimension size) {
		// Screens of at least 1600x950 get a window 80 px smaller in each direction, capped at
		// 1840x1000: 1920x1080 gives 1840x1000, and 1680x1050 gives 1600x970. Smaller screens get
		// Integer.MAX_VALUE for both width and height.
		if (size.width >= 1600 && size.height >= 950) {
			int width = Math.min(size.width - 80, 1840);
			int height = Math.min(size.height - 80, 1000);
			return new Dimension(width, height);
		} else {
			return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}
	}

	public static void main(String[] args) {
		configureLogging();
		Swing.start(new Lish());
	}

	private static void configureLogging() {
		// Reads /logging.properties from the classpath. Any exception only prints a stack trace,
		// and startup goes on.
		try (InputStream input = Lish.class.getResourceAsStream("/logging.properties")) {
			LogManager.getLogManager().readConfiguration(input);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	@Override
	public SwingMenuBar createMenuBar(SwingFrame frame) {
		return new LishMenuBar(frame);
	}

	@Override
	public SwingToolBar createToolBar(SwingFrame frame) {
		return new LishToolBar(frame);
	}

	private static class LishMenuBar extends SwingMenuBar {
		private static final long serialVersionUID = 1L;
		
		private List<Action> navigation;

		public LishMenuBar(SwingFrame frame) {
			super(frame);
		}

		@Override
		protected void createMenus() {
			super.createMenus();
			// navigation must be set before the window menu hook runs, because
			// addWindowMenuApplicationActions and createLishMenus both read it.
			navigation = Application.getInstance().getNavigation();
			addWindowMenuApplicationActions(getMenu(0)); // Minimal-J 2.33 does not call this hook itself
			createLishMenus();
		}

		@Override
		protected void addWindowMenuApplicationActions(JMenu windowMenu) {
			windowMenu.addSeparator();
			windowMenu.add(new JCheckBoxMenuItem(frame.navigationAction));
			// Only plain actions go into the window menu, placed after the navigation toggle and
			// between two separators; groups become their own menus in createLishMenus.
			addActions(windowMenu, navigation.stream().filter(a -> !(a instanceof ActionGroup)).toList());
			windowMenu.addSeparator();
		}
		
		private void createLishMenus() {
			for (Action action : navigation) {
				if (action instanceof ActionGroup actionGroup) {
					// Each group becomes a top-level menu named after the group, appended after
					// the menus built by super.createMenus.
					JMenu menu = new JMenu(actionGroup.getName());
					addActions(menu, actionGroup.getItems());
					add(menu);
				}
			}
		}
	}

	@Override
	protected void createTheUser() {
		new CreateAnonymousUserTransaction().execute();
	}

    /**
     * The country choices for a new company; LishConfiguration defaults to CH.
     */
    public static enum LishConfigurationCountry { CH, LI, DE, AT }
}
