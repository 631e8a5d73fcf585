package lish.model.person;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

/**
 * A relation of a person to another person, e.g. an employee to its company.
 */
public class PersonRelation {

	public static final PersonRelation $ = Keys.of(PersonRelation.class);

	public Integer id;

	/**
	 * Both ends refer to PersonView, not to the full Person.
	 */
	@NotEmpty
	public PersonView person;

	@NotEmpty
	public PersonRelationType type;

	@NotEmpty
	public PersonView relatedPerson;
}
