/*
 * Records one dated contact with a person: its required type, an optional reminder date, priority
 * and tag, a to-do flag that starts as false, and up to 1023 characters of searchable text.
 */
package lish.model.person;

import java.time.LocalDate;

import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;

public class Contact extends DboBase {

	public static final Contact $ = Keys.of(Contact.class);

	public Integer id;

	@NotEmpty
	public LocalDate date;

	public PersonView person;

    @NotEmpty
	public ContactType type;

	public LocalDate reminder;

	@NotEmpty
	public Boolean todo = false;

    public Integer priority;

    public ContactTag tag;

	@Searched
	@Size(1023)
	public String text;

	public enum ContactType {
		call,
		email,
		mail,
		direct,
		other
	}
}
