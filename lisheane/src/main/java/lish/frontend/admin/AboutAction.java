package lish.frontend.admin;

import java.io.InputStream;
import java.util.Properties;

import org.minimalj.application.Application;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;

/**
 * Shows the name and the version of the program. The version is the one Maven writes into the jar.
 */
public class AboutAction extends Action {

	@Override
	public void run() {
		Frontend.showMessage(Application.getInstance().getName() + "\nVersion " + getVersion());
	}

	private static String getVersion() {
		// The properties file exists only when running from the packaged jar. Otherwise the stream
		// is null and the fallback text is returned.
		try (InputStream is = AboutAction.class.getResourceAsStream("/META-INF/maven/lish/lisheane/pom.properties")) {
			if (is != null) {
				Properties properties = new Properties();
				properties.load(is);
				return properties.getProperty("version");
			}
		} catch (Exception x) {
			// no version available
		}
		// Also reached when the file cannot be read.
		return "unbekannt (nicht aus einem Paket gestartet)";
	}
}
