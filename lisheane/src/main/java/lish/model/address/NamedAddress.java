/*
 * Labelled address, rendered on one line as "label: street, [country ]zip city". The country is
 * shown only when it is set and differs from the Settings country.
 */
package lish.model.address;

import lish.model.admin.Settings;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

public class NamedAddress implements Rendering {

	public static final NamedAddress $ = Keys.of(NamedAddress.class);

	@Size(50) @NotEmpty
	public String addressName;
	
	public final Address address = new Address();
	
	@Override
	public CharSequence render() {
		StringBuilder s = new StringBuilder();
		if (!StringUtils.isEmpty(addressName)) {
			s.append(addressName);
		}
		if (!address.isEmpty()) {
			// The ": " separator is added only when a label precedes the address.
			if (!s.isEmpty()) s.append(": ");
			
			// Street is followed by ", " only when a city part comes after it.
			boolean hasStreet = !StringUtils.isEmpty(address.street);
			if (hasStreet) {
				s.append(address.street);
			}
			// The zip and country appear only together with a city, so an address with a zip but
			// no city renders just the street.
			if (!StringUtils.isEmpty(address.city)) {
				if (hasStreet) s.append(", ");
				if (!StringUtils.isEmpty(address.country) && !StringUtils.equals(address.country, Settings.get().country)) {
					s.append(address.country).append(' ');
				}
				if (!StringUtils.isEmpty(address.zip)) s.append(address.zip).append(' ');
				s.append(address.city);
			}
		}
		return s;
	}

}
