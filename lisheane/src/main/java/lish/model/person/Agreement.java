/*
 * A named agreement bound to a tariff; both are required, and the name may hold up to 255
 * characters.
 */
package lish.model.person;

import lish.model.article.Tariff;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public class Agreement {

	public static final Agreement $ = Keys.of(Agreement.class);

	public Integer id;

	@Size(255)
	@NotEmpty
	public String name;
	
	@NotEmpty
	public Tariff tariff;

}
