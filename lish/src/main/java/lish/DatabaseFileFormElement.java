/*
 * A text form element for a database file path. It suggests the lines read once from
 * recentDatabaseFiles.txt in the working directory. The constructor loads that list and attaches a
 * search provider only when the list is non-empty. addRecentDatabaseFiles moves an entry to the
 * front and rewrites the file, so getMostRecentDatabaseFile returns the last one added. The edited
 * value itself lives only in the text field.
 */
package lish;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.properties.Property;

public class DatabaseFileFormElement extends AbstractFormElement<String> {

	/**
	 * Newest first: the file's line order is kept as read, and addRecentDatabaseFiles keeps index
	 * 0 as the newest entry.
	 */
	private final List<String> recentDatabaseFiles;
	private final Frontend.Input<String> textField;
	/**
	 * A relative path, resolved against the process working directory on each read and write.
	 */
	private Path path = Paths.get("recentDatabaseFiles.txt");
	
	
	public DatabaseFileFormElement(String key) {
		this(Keys.getProperty(key));
	}

	public DatabaseFileFormElement(Property property) {
		super(property);

		int maxLength = AnnotationUtil.getSize(property);
		// Copied into an ArrayList because readRecentDatabaseFiles may return the immutable
		// List.of(), while addRecentDatabaseFiles changes this list.
		recentDatabaseFiles = new ArrayList<>(readRecentDatabaseFiles(path));
		
		if (!recentDatabaseFiles.isEmpty()) {
			textField = Frontend.getInstance().createTextField(maxLength, null, new RecentDatabaseFiles(), listener());
		} else {
			textField = Frontend.getInstance().createTextField(maxLength, null, null, listener());
		}
	}

	@Override
	public Frontend.IComponent getComponent() {
		return textField;
	}

	@Override
	public void setValue(String value) {
		textField.setValue(value);
	}

	@Override
	public String getValue() {
		return textField.getValue();
	}
	
	/**
	 * A missing, non-regular or unreadable file, or a read error, gives an empty list, and the
	 * element then shows a text field without suggestions.
	 */
	private static List<String> readRecentDatabaseFiles(Path path) {
		File file = path.toFile();
		if (file.exists() && file.isFile() && file.canRead()) {
			try {
				return Files.readAllLines(path);
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
		}
		return List.of();
	}
	
	public String getMostRecentDatabaseFile() {
		return recentDatabaseFiles.isEmpty() ? null : recentDatabaseFiles.get(0);
	}
	
	/**
	 * Removing first keeps each path at most once, so adding "b" to [a, b, c] gives [b, a, c].
	 */
	public void addRecentDatabaseFiles(String databaseFile) {
		recentDatabaseFiles.remove(databaseFile);
		recentDatabaseFiles.add(0, databaseFile);
		updateRecentDatabaseFiles(); 
	}
	
	public void updateRecentDatabaseFiles() {
		try {
			// The lines are joined with "\n" and no trailing newline, so readAllLines gives the
			// same entries back on the next start.
			byte[] bytes = String.join("\n", recentDatabaseFiles).getBytes(StandardCharsets.UTF_8);
			Files.write(path, bytes);
		} catch(Exception x) {
			System.out.println(x.getMessage());
		}
	}
	private class RecentDatabaseFiles implements Frontend.Search<String> {
		@Override
		public List<String> search(String query) {
			return recentDatabaseFiles;
		}
	}
}
