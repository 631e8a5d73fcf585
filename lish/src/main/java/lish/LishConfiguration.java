/*
 * Holds and checks the startup form's choice between creating a new company database and opening
 * an existing H2 file whose path ends in ".mv.db". init reads the recent-files list, preselects
 * the newest entry and reads its company Settings by opening that database briefly. The updater
 * classes recompute existingCompany and newDatabaseFile from form input, and validate checks
 * whichever branch newOrExisting selects. getDatabaseUrl turns the chosen path into an H2 JDBC URL
 * without the suffix. updateRecentDatabases records the opened file at the front of
 * recentDatabaseFiles.txt, storing paths under the working directory in relative form.
 */
package lish;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import lish.model.admin.Settings;
import lish.repository.LisheaneRepository;

import org.h2.store.fs.FilePath;
import org.minimalj.application.Application;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.DataSourceFactory;
import org.minimalj.repository.query.By;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class LishConfiguration implements Validation {

	/**
	 * A key object used to name properties in validation messages and form bindings.
	 */
	public static final LishConfiguration $ = Keys.of(LishConfiguration.class);
	public static final String DATABASE_POSTFIX = ".mv.db";
	
	/**
	 * A sentinel compared by identity. An existing file that is locked or fails to open maps to
	 * this instance, which hides the company fields and adds a validation error.
	 */
	private static final Settings DATABASE_INVALID = new Settings();
	static {
		DATABASE_INVALID.name = "Invalid";
	}
	
	/**
	 * The working directory with a trailing separator. It is the default location for a new file
	 * and is stripped from stored paths.
	 */
	private final String pwd = new File("").getAbsolutePath() + File.separator;
	private ArrayList<String> recentDatabaseFiles;
	private Path path = Paths.get("recentDatabaseFiles.txt");

	/**
	 * Must run before updateRecentDatabases, which needs recentDatabaseFiles to be non-null. An
	 * empty list switches to NEW; otherwise the newest file is preselected and read.
	 */
	public void init() {
		recentDatabaseFiles = new ArrayList<>(readRecentDatabaseFiles(path));
		
		if (!recentDatabaseFiles.isEmpty()) {
			existingDatabaseFile = recentDatabaseFiles.get(0);
			existingCompany = readExistingCompany(existingDatabaseFile);
		} else {
			newOrExisting = NewOrExistingEnum.NEW;
		}
		
		newDatabaseFile = pwd;
	}
	
	/**
	 * Re-reads only in EXISTING mode and only for a valid path; for an invalid path,
	 * existingCompany keeps its previous value.
	 */
	public void refreshExistingDatabase() {
		if (newOrExisting == NewOrExistingEnum.EXISTING) {
			if (validExistingDatabaseFile(existingDatabaseFile)) {
				if (canLockExistingDatabaseFile(existingDatabaseFile)) {
					existingCompany = readExistingCompany(existingDatabaseFile);
				} else {
					existingCompany = DATABASE_INVALID;
				}
				
			}
		}
	}
	
	public static enum NewOrExistingEnum { NEW, EXISTING }

	/**
	 * Defaults to EXISTING; init switches to NEW when there is no recent file.
	 */
	public NewOrExistingEnum newOrExisting = NewOrExistingEnum.EXISTING;

	@Visible("isNewCompany")
	@Size(255)
	public String newName;

	@Visible("isNewCompany")
	public Lish.LishConfigurationCountry newCountry = Lish.LishConfigurationCountry.CH;

	@Visible("isNewCompany")
	@Size(3)
	public String newCurrency = "CHF";

	/**
	 * Filled by readExistingCompany. It is null when the path is invalid or the database holds
	 * zero or several Settings rows.
	 */
	@Enabled("false")
	@Visible("isExistingValidCompany")
	public Settings existingCompany;

	@Visible("isNewCompany")
	@Size(10240)
	public String newDatabaseFile;

	@Visible("!isNewCompany")
	@Size(10240)
	public String existingDatabaseFile;
	
	public boolean isExceptionWhenReadingExistingDatabaseFile() {
		return existingCompany == DATABASE_INVALID;
	}

	@Size(255)
	@Visible("isExistingValidCompany")
	@Enabled("false")
	public String getExistingCountry() {
		// Called on the key object $, this returns a method key declared to depend on
		// $.existingCompany instead of a country name.
		if (Keys.isKeyObject(this)) {
			return (String) Keys.methodOf(this, "existingCountry", $.existingCompany);
		}
		
		if (existingCompany != null && existingCompany.country != null) {
			return getCountryName(existingCompany.country);
		} else {
			return null;
		}
	}
	
	public void setExistingCountry(String country) {} // value is derived from existingCompany

	private String getCountryName(String country) {
		// A country code without a resource entry shows the OTHER label.
		if (Resources.isAvailable("LishConfigurationCountry." + country)) {
			return Resources.getString("LishConfigurationCountry." + country);
		} else {
			return Resources.getString("LishConfigurationCountry.OTHER");
		}
	}

	public boolean isNewCompany() {
		return newOrExisting == NewOrExistingEnum.NEW;
	}

	public boolean isExistingValidCompany() {
		// Also true while existingCompany is null, so the company fields are shown empty for a
		// file without a single Settings row.
		return newOrExisting == NewOrExistingEnum.EXISTING && existingCompany != DATABASE_INVALID;
	}
	
	/**
	 * Exactly one Settings row identifies the company; zero or several rows give null.
	 */
	private static Settings getCompany(LisheaneRepository repository) {
		if (repository != null) {
			List<Settings> settings = repository.find(Settings.class, By.all());
			if (settings.size() == 1)
				return settings.get(0);
		}
		return null;
	}

	@Override
	public List<ValidationMessage> validate() {
		ArrayList<ValidationMessage> validationMessages = new ArrayList<ValidationMessage>();

		// Only the chosen branch is checked, and every failing check adds its own message instead
		// of stopping at the first one.
		if (newOrExisting == NewOrExistingEnum.NEW) {
			Validation.validateNotEmpty(this, validationMessages, $.newName, $.newCountry, $.newCurrency);
			ValidationMessage validationMessage =  validateDatabaseFile(newDatabaseFile);
			if (validationMessage != null) {
				validationMessages.add(validationMessage);
			}
			validationMessage = validateNewDatabaseFile(newDatabaseFile);
			if (validationMessage != null) {
				validationMessages.add(validationMessage);
			}
			if (newCurrency != null) {
				// The currency must have three characters and be uppercase already: "CHF" passes,
				// while "chf" and "EURO" fail.
				if (newCurrency.length() != 3 || !newCurrency.toUpperCase().equals(newCurrency)) {
					validationMessages.add(Validation.createInvalidValidationMessage($.newCurrency));
				}
			}
		} else if (newOrExisting == NewOrExistingEnum.EXISTING) {
			ValidationMessage validationMessage =  validateDatabaseFile(existingDatabaseFile);
			if (validationMessage != null) {
				validationMessages.add(validationMessage);
			}
			validationMessage = validateExistingDatabaseFile(existingDatabaseFile);
			if (validationMessage != null) {
				validationMessages.add(validationMessage);
			}
			// The sentinel from a locked or unreadable file adds its own message even when all
			// path checks pass.
			if (isExceptionWhenReadingExistingDatabaseFile()) {
				validationMessages.add(new ValidationMessage($.existingDatabaseFile, "Diese Datei wird bereits verwendet oder kann nicht gelesen werden"));
			}
		}

		return validationMessages;
	}

	private ValidationMessage validateNewDatabaseFile(String databaseFile) {
		if (StringUtils.isEmpty(databaseFile)) {
			return Validation.createEmptyValidationMessage($.newDatabaseFile);
		} else {
			if (!databaseFile.endsWith(DATABASE_POSTFIX)) {
				return new ValidationMessage($.newDatabaseFile, "Der Speicherort muss mit '" + DATABASE_POSTFIX + "' enden");
			} else {
				File file = new File(databaseFile);
				// A new company may not reuse a path that already exists.
				if (file.exists()) {
					return new ValidationMessage($.newDatabaseFile, "Dieser Speicherort existiert bereits für eine andere Firma");
				}
			}
		}
		return null;
	}

	private ValidationMessage validateExistingDatabaseFile(String databaseFile) {
		if (StringUtils.isEmpty(databaseFile))
			return Validation.createEmptyValidationMessage($.existingDatabaseFile);
		if (!databaseFile.endsWith(DATABASE_POSTFIX)) {
			return new ValidationMessage($.existingDatabaseFile, "Der Speicherort muss mit '" + DATABASE_POSTFIX + "' enden");
		} else {
			File file = new File(databaseFile);
			if (!file.exists()) {
				return new ValidationMessage($.existingDatabaseFile, "Dieser Speicherort existiert nicht");
			} else if (!file.isFile()) {
				return new ValidationMessage($.existingDatabaseFile, "Dieser Speicherort ist kein File");
			} else if (!file.canRead()) {
				return new ValidationMessage($.existingDatabaseFile, "Dieser Speicherort kann nicht gelesen werden");
			}
		}
		return null;
	}

	private ValidationMessage validateDatabaseFile(String databaseFile) {
		// no common checks for new and existing database files
		return null;
	}

	private String getAbsoluteFilePath() {
		// Expects the chosen path to be non-null and end with DATABASE_POSTFIX, as validate
		// checks; the H2 URL takes the name without ".mv.db". For example, "firma.mv.db" becomes
		// "firma" and then that name made absolute in the working directory.
		String databaseFile = newOrExisting == NewOrExistingEnum.NEW ? newDatabaseFile : existingDatabaseFile;
		String fileName = databaseFile.substring(0, databaseFile.length() - DATABASE_POSTFIX.length());
		// A path that contains a separator is used as given after removing the suffix.
		if (!fileName.contains(File.separator)) {
			return new File(fileName).getAbsolutePath();
		} else {
			return fileName;
		}
	}

	public String getDatabaseUrl() {
		return "jdbc:h2:" + getAbsoluteFilePath();
	}
	
	/**
	 * Returns null for a path that fails validExistingDatabaseFile, and DATABASE_INVALID when the
	 * file cannot be locked or opening or reading throws. Otherwise it returns the single Settings
	 * row, or null.
	 */
	static Settings readExistingCompany(String databaseFile) {
		if (validExistingDatabaseFile(databaseFile)) {
			if (canLockExistingDatabaseFile(databaseFile)) {
				try {
					LisheaneRepository repository = openRepository(databaseFile);
					Settings company = null;
					if (repository != null) {
						try {
							company = getCompany(repository);
						} finally {
							// SHUTDOWN closes the database and releases its file lock, so the file
							// can be opened again right after this check, also when reading failed.
							repository.plainExecute("SHUTDOWN");
							repository.closeAllConnections();
						}
					}
					return company;
				} catch(Exception x) {
					x.printStackTrace();
					return DATABASE_INVALID;
				}
			} else {
				return DATABASE_INVALID;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * The URL drops the suffix, as in getAbsoluteFilePath. prepareSchema is overridden with an
	 * empty body for this short check.
	 */
	private static LisheaneRepository openRepository(String databaseFile) {
		String url = "jdbc:h2:" + databaseFile.substring(0, databaseFile.length() - DATABASE_POSTFIX.length());
		DataSource dataSource = DataSourceFactory.h2DataSource(url);
		return new LisheaneRepository(dataSource, Application.getInstance().getEntityClasses()) {
			@Override
			protected void prepareSchema() throws SQLException {
			}
		};
	}
	
	public static boolean validExistingDatabaseFile(String databaseFile) {
		if (!StringUtils.isEmpty(databaseFile) && databaseFile.endsWith(DATABASE_POSTFIX)) {
			File file = new File(databaseFile);
			return file.exists() && file.isFile() && file.canRead();
		}
		
		return false;
	}
	
	/**
	 * Tries an exclusive lock over the whole file and releases it again when the try block ends.
	 * It gives false when the lock is held elsewhere or opening fails.
	 */
	public static boolean canLockExistingDatabaseFile(String databaseFile) {
		FilePath f = FilePath.get(databaseFile);
		try {
			try (FileChannel fileChannel = f.open("rw"); 
				FileLock lock = fileChannel.tryLock(0, Long.MAX_VALUE, false)) {
				return lock != null;
			}
		} catch(Exception x) {
			return false;
		}
	}
	
	private static List<String> readRecentDatabaseFiles(Path path) {
		File file = path.toFile();
		if (file.exists() && file.isFile() && file.canRead()) {
			try {
				List<String> list = Files.readAllLines(path);
				// Stored entries are made absolute against the working directory, so they match
				// absolute paths such as those the file picker sets.
				return list.stream().map(f -> new File(f).getAbsolutePath()).toList();
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
		}
		return List.of();
	}
	
	/**
	 * Requires init to have run first. It moves the path to the front and keeps each path only
	 * once.
	 */
	public void updateRecentDatabases(String databaseFile) {
	    recentDatabaseFiles.remove(databaseFile);
	    recentDatabaseFiles.add(0, databaseFile);
	    updateRecentDatabaseFiles(recentDatabaseFiles);
	}
	
	private void updateRecentDatabaseFiles(List<String> recentDatabaseFiles) {
		try {
			// Paths under pwd are stored relative, so "/data/firma.mv.db" with pwd "/data/"
			// becomes "firma.mv.db", and readRecentDatabaseFiles makes them absolute again. Only
			// the parameter is reassigned, so the field keeps its absolute paths.
			recentDatabaseFiles = recentDatabaseFiles.stream().map(f -> f.startsWith(pwd) ? f.substring(pwd.length()) : f).toList();
			byte[] bytes = String.join("\n", recentDatabaseFiles).getBytes();
			Files.write(path, bytes);
		} catch(Exception x) {
		}
	}
	
	public static class ExistingDatabaseFileUpdater implements Form.PropertyUpdater<String, Settings, LishConfiguration> {

		@Override
		public Settings update(String databaseFile, LishConfiguration config) {
			// Maps a chosen file path to the company stored in it, with the same null and sentinel
			// results as readExistingCompany.
			return readExistingCompany(databaseFile);
		}
	}

	public static class NewDatabaseFileUpdater implements Form.PropertyUpdater<String, String, LishConfiguration> {
		@Override
		public String update(String name, LishConfiguration config) {
			// Builds the file name from the company name, in the folder of the current path. With
			// newDatabaseFile "/data/old.mv.db" and name "Acme", the result is "/data/Acme.mv.db".
			// An empty name uses "lish", and a path without a separator falls back to pwd.
			if (StringUtils.isEmpty(name)) {
				name = "lish";
			}
			if (config.newDatabaseFile != null && config.newDatabaseFile.contains(File.separator)) {
				return config.newDatabaseFile.substring(0, config.newDatabaseFile.lastIndexOf(File.separatorChar) + 1) + name + DATABASE_POSTFIX;
			} else {
				return config.pwd + name + DATABASE_POSTFIX;
			}
		}
	}
	
}
