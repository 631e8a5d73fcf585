/*
 * Shows a start dialog where the user either opens an existing database file or sets up a new
 * company, then connects the backend to that file and logs in a fixed user. The editor builds a
 * LishConfiguration and shows it in a two-column form whose dependencies recompute derived fields
 * as the user edits. A five-second Swing timer calls refresh, so the state of the existing
 * database is reread while the dialog stays open. Saving rereads that state once more, rejects an
 * unreadable existing file, and points the backend at the chosen database before it writes
 * settings for a new company. finished then logs in and stops the timer.
 */
package lish;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.Timer;

import lish.model.admin.Department;
import lish.model.admin.Settings;
import lish.model.admin.User;

import org.minimalj.application.Application;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.EnumFormElement;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;
import org.minimalj.security.model.UserRole;

public class LishStartEditor extends Editor.SimpleEditor<LishConfiguration> {

    private static final Logger LOG = Logger.getLogger(LishStartEditor.class.getName());

    /**
     * Fires every 5000 ms on the Swing event thread; it is started in the constructor and stopped
     * only in finished.
     */
    private final Timer timer = new Timer(5000, e -> refresh());

    public LishStartEditor() {
        timer.start();
    }

    @Override
    public int getHeight() {
        return 320;
    }

    @Override
    public int getWidth() {
        return 520;
    }

    @Override
    protected void cancel() {
        // Cancelling ends the whole JVM with status 0 rather than just closing the dialog.
        System.exit(0);
    }

    @Override
    protected LishConfiguration createObject() {
        LishConfiguration configuration = new LishConfiguration();
        configuration.init();
        return configuration;
    }

    @Override
    protected Form<LishConfiguration> createForm() {
        Form<LishConfiguration> form = new Form<>(2);

        form.group("company");
        LishConfiguration.NewOrExistingEnum[] useExistingDatabaseFileValues;
        // The value the configuration starts with is placed first among the radio buttons:
        // EXISTING first when it starts as EXISTING, otherwise NEW first.
        if (getObject().newOrExisting == LishConfiguration.NewOrExistingEnum.EXISTING) {
            useExistingDatabaseFileValues = new LishConfiguration.NewOrExistingEnum[]{LishConfiguration.NewOrExistingEnum.EXISTING, LishConfiguration.NewOrExistingEnum.NEW};
        } else {
            useExistingDatabaseFileValues = new LishConfiguration.NewOrExistingEnum[]{LishConfiguration.NewOrExistingEnum.NEW, LishConfiguration.NewOrExistingEnum.EXISTING};
        }
        RadioButtonsFormElement<Object> newOrExistingFormElement = new RadioButtonsFormElement(LishConfiguration.$.newOrExisting, useExistingDatabaseFileValues);
        form.line(newOrExistingFormElement);
        form.line(LishConfiguration.$.existingCompany.name);
        form.line(LishConfiguration.$.newName);
        form.line(new EnumFormElement(LishConfiguration.$.newCountry, false), new ComboBoxFormElement(LishConfiguration.$.newCurrency, List.of("CHF", "EUR"), ComboBoxFormElement.NO_NULL_STRING));
        // Each dependency recomputes a target field when its source changes: the new name sets
        // newDatabaseFile, and the chosen existing file sets existingCompany.
        form.addDependency(LishConfiguration.$.newName, new LishConfiguration.NewDatabaseFileUpdater(), LishConfiguration.$.newDatabaseFile);
        form.addDependency(LishConfiguration.$.existingDatabaseFile, new LishConfiguration.ExistingDatabaseFileUpdater(), LishConfiguration.$.existingCompany);
        // Derives the default currency from the country, for example CH or LI gives CHF and any
        // other country gives EUR.
        form.addDependency(LishConfiguration.$.newCountry, (c, o) -> c == Lish.LishConfigurationCountry.CH || c == Lish.LishConfigurationCountry.LI ? "CHF" : "EUR", LishConfiguration.$.newCurrency);

        form.group("database");
        form.line(new FilepickerFormElement(LishConfiguration.$.existingDatabaseFile));
        form.line(new FilepickerFormElement(LishConfiguration.$.newDatabaseFile));

        // Enter on the new/existing choice triggers save
        for (Component component : ((JComponent) newOrExistingFormElement.getComponent()).getComponents()) {
            // The listener goes on each child of the radio-button element, so Enter released on
            // whichever child has focus runs the same save action as the save button.
            component.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        LishStartEditor.this.getSaveAction().run();
                    }
                }
            });
        }

        return form;
    }

    /**
     * Called by the timer; it rereads the existing database on the current object and calls
     * objectChanged so the form can pick up the new values.
     */
    public void refresh() {
        getObject().refreshExistingDatabase();
        objectChanged();
    }

    @Override
    protected LishConfiguration save(LishConfiguration configuration) {
        // The state is read again here, so a file that became locked or unreadable since the last
        // timer tick is still caught.
        configuration.refreshExistingDatabase();

        // Returning null keeps the dialog open, because closeWith accepts only non-null results.
        if (configuration.newOrExisting == LishConfiguration.NewOrExistingEnum.EXISTING && configuration.isExceptionWhenReadingExistingDatabaseFile()) {
            Frontend.showError("Die Datei wird bereits verwendet oder kann nicht gelesen werden");
            return null;
        }

        // The URL is stored under MjSqlDatabase before initBackend runs, so the backend is
        // initialized while that key holds the chosen database.
        Configuration.set("MjSqlDatabase", configuration.getDatabaseUrl());
        Application.getInstance().initBackend();

        if (configuration.newOrExisting == LishConfiguration.NewOrExistingEnum.NEW) {
            // For a new company, the Settings record returned by findOne receives the entered
            // name, currency and country, and its postal names and country are copied from those
            // same values.
            Settings settings = Backend.findOne(Settings.class, By.ALL);
            settings.name = configuration.newName;
            settings.currency = configuration.newCurrency;
            settings.country = configuration.newCountry.name();
            settings.postal.names = settings.name;
            settings.postal.country = settings.country;
            Backend.save(settings);
        }
        // The file recorded as recent is newDatabaseFile for NEW and existingDatabaseFile
        // otherwise.
        configuration.updateRecentDatabases(configuration.newOrExisting == LishConfiguration.NewOrExistingEnum.NEW ? configuration.newDatabaseFile : configuration.existingDatabaseFile);

        return configuration;
    }

    @Override
    protected boolean closeWith(LishConfiguration result) {
        return result != null;
    }

    @Override
    protected void finished(LishConfiguration result) {
        // Logs in a user named "User" with six fixed roles and every department the backend
        // returns, without asking for credentials; the timer is stopped only after that.
        User user = new User();
        user.login = "User";
        List<String> roles = List.of("admin", "sale", "stock", "purchase", "hr", "accounting");
        for (String role : roles) {
            user.roles.add(new UserRole(role));
        }
        user.departments.addAll(Backend.find(Department.class, By.ALL));
        Subject subject = new Subject(user);
        Frontend.getInstance().login(subject);
        timer.stop();
    }


}
