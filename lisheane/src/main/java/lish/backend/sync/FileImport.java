package lish.backend.sync;

import java.io.File;

import org.minimalj.model.Rendering;

/**
 * An importer of files. For a file the importer with the highest relevance is proposed; render
 * gives its name in the selection.
 */
public interface FileImport extends Rendering {

	/**
	 * @param name the file name
	 * @param firstLines a signature of the content (first line, first row or xml namespace / first
	 *            tag), can be null
	 */
	public int relevance(String name, String firstLines);

	/**
	 * Called for the importer chosen by relevance, or the one picked in the selection.
	 */
	public void imprt(File file);
}
