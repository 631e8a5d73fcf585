/*
 * Works out and prepares the folders where the current tenant's files are kept, starting from the
 * "files" configuration entry. getTenantDirectory checks or creates that root and, when the
 * repository is multi-tenant, a subfolder named after the tenant id. FileCategory then adds one
 * lowercase subfolder per category below it. checkOrCreate does the existence, type and access
 * checks and reports each problem through log, which also shows the message in the frontend while
 * dev mode is active.
 */
package lish.backend.sync;

import java.io.File;
import java.util.Optional;
import java.util.logging.Logger;

import lish.model.admin.Settings;
import lish.repository.LisheaneRepository;

import org.jetbrains.annotations.NotNull;
import org.minimalj.application.Configuration;
import org.minimalj.frontend.Frontend;

public class FileUtil {
	private static final Logger LOG = Logger.getLogger(FileUtil.class.getName());
	
	public enum FileCategory {
		IN, SENT, PROCESSED, EXPORTED;
		
		/**
		 * Returns null, not an empty Optional, when either the root or the category folder cannot
		 * be used. For example, SENT for tenant 3 in multi-tenant mode resolves to <files>/3/sent.
		 */
		public File getDirectory() {
			Optional<File> root = getTenantDirectory(Settings.get().id);
			if (root.isPresent()) {
				File directory = new File(root.get(), name().toLowerCase());
				if (checkOrCreate(directory)) {
					return directory;
				}
			}
			return null;
		}
	}

	public static @NotNull Optional<File> getTenantDirectory(int tenantId) {
		if (Configuration.available("files")) {
			String directoryName = Configuration.get("files");
			File directory = new File(directoryName);
			if (checkOrCreate(directory)) {
				if (LisheaneRepository.isMultiTenant()) {
					directoryName = directoryName + "/" + tenantId;
					directory = new File(directoryName);
					checkOrCreate(directory);
				}
				return Optional.of(directory);
			}
		} else {
			LOG.warning("files directory not in configuration");
		}
		return Optional.empty();
	}
	
	/**
	 * mkdir creates only the last path element, so a missing parent makes creation fail and
	 * returns false. A folder that already exists passes only if it is a directory that is both
	 * readable and writable.
	 */
	public static boolean checkOrCreate(@NotNull File directory) {
		if (directory.exists()) {
			if (!directory.isDirectory()) {
				log("Must be a directory not a a file: " + directory.getPath());
				return false;
			}
			if (!directory.canRead()) {
				log("Directory exists but cannot be read: " + directory.getPath());
				return false;
			}
			if (!directory.canWrite()) {
				log("Directory exists but no write access: " + directory.getPath());
				return false;
			}
		} else {
			boolean mkdirSuccess = directory.mkdir();
			if (!mkdirSuccess) {
				log("Directory could not be created: " + directory.getPath());
				return false;
			}
		}
		return true;
	}
	
	private static void log(String message) {
		if (Configuration.isDevModeActive()) {
			Frontend.showError(message);
		}
		LOG.severe(message);
	}
}
