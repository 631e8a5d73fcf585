package lish.model.person;

import lish.model.common.Code;

import org.minimalj.model.Keys;

/**
 * Kind of relation between two persons, e.g. "Mitarbeiter von".
 */
public class PersonRelationType extends Code {

	public static final PersonRelationType $ = Keys.of(PersonRelationType.class);

	/**
	 * All code fields come from Code; this class adds only the id.
	 */
	public Integer id;
}
