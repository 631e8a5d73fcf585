package lish.model.common;

import org.minimalj.model.Keys;

/**
 * An academic or other title of a person, e.g. "Dr.".
 */
public class Title extends Code {

	public static final Title $ = Keys.of(Title.class);

	/**
	 * The only field declared here; the rest is inherited from Code.
	 */
	public Integer id;
}
