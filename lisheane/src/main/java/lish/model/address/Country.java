/*
 * Country code entry with a numeric id and two-letter ISO code, rendered as its shortNameDe text.
 */
package lish.model.address;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Size;

public class Country implements Code, Rendering {

	public static final Country $ = Keys.of(Country.class);

	public Integer id;
	
	@Size(2)
	public String iso2Id;

	@Size(60)
	public String shortNameDe;
	
	@Override
	public CharSequence render() {
		return shortNameDe;
	}
}
