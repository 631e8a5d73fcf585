/*
 * Offers every ISO country known to Locale in a combo box, named and sorted in German, and stores
 * the two-letter code as the value. The list is built once per element. getValue and setValue
 * translate between codes and the Country objects of that list.
 */
package lish.frontend.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import lish.model.address.Country;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.util.StringUtils;

/**
 * Chooses a country by its German name; the value is the two letter ISO code.
 */
public class CountryFormElement extends AbstractFormElement<String> implements Enable {

	/**
	 * Built for each element by getCountries.
	 */
	private final List<Country> countries = getCountries();
	private final Input<Country> comboBox;

	public CountryFormElement(String key) {
		super(key);
		// EMPTY_NULL_STRING lets the box show no country for a null value.
		comboBox = Frontend.getInstance().createComboBox(countries, ComboBoxFormElement.EMPTY_NULL_STRING, listener());
	}

	public static List<Country> getCountries() {
		List<Country> countries = new ArrayList<>();
		for (String iso2Id : Locale.getISOCountries()) {
			Country country = new Country();
			country.iso2Id = iso2Id;
			country.shortNameDe = new Locale("", iso2Id).getDisplayCountry(Locale.GERMAN);
			countries.add(country);
		}
		// A German collator sorts by German rules, so a name with an umlaut such as Österreich
		// sits among those with O rather than after Z.
		Collator collator = Collator.getInstance(Locale.GERMAN);
		countries.sort(Comparator.comparing(c -> c.shortNameDe, collator));
		return countries;
	}

	@Override
	public IComponent getComponent() {
		return comboBox;
	}

	@Override
	public String getValue() {
		Country country = comboBox.getValue();
		return country != null ? country.iso2Id : null;
	}

	@Override
	public void setValue(String iso2Id) {
		// A code that is not in the list, or null, selects no country.
		comboBox.setValue(countries.stream().filter(c -> StringUtils.equals(c.iso2Id, iso2Id)).findFirst().orElse(null));
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Disabling makes the box read-only rather than hiding it.
		comboBox.setEditable(enabled);
	}
}
