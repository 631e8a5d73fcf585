/*
 * Postal address with free-text names, street, two-letter country, zip and city. It can be packed
 * into one escaped, comma-separated line and back, and rendered as several lines or one. The
 * renderings leave out the country when it matches the configured Settings country. Validation
 * checks that country, zip and city are filled together and that Swiss or Liechtenstein zips are
 * four-digit numbers.
 */
package lish.model.address;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lish.model.admin.Settings;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;

@Comment("Angelehnt an bmecat 2005")
public class Address implements Validation, Rendering {

	/**
	 * The key object lets validation messages name properties, e.g. $.zip.
	 */
	public static final Address $ = Keys.of(Address.class);
	
	@Size(255) @Comment("Maximal 4 Linien")
	public String names;
	
	@Size(50) @Width(value = 150, maxWidth = 250)
	public String street;
	
	@Size(2)
	public String country;
	
	@Size(20) @Width(70)
	public String zip;
	
	@Size(50)
	public String city;

	// comma separated, commas and backslashes inside values are escaped with a backslash
	public String toLine() {
		StringBuilder s = new StringBuilder();
		// The field order here must match the read order in fromLine. Example: names "A,B" and
		// street "X\Y" with the rest null give "A\,B,X\\Y,,,".
		append(s, names, true);
		append(s, street, true);
		append(s, country, true);
		append(s, zip, true);
		append(s, city, false);
		
		return s.toString();
	}
	
	public static void append(StringBuilder s, String t, boolean notLast) {
		if (t != null) {
			for (int i = 0; i < t.length(); i++) {
				char c = t.charAt(i);
				if (c == '\\' || c == ',') {
					s.append("\\");
				}
				s.append(c);
			}
		}
		if (notLast) {
			s.append(',');
		}
	}
	
	/**
	 * A null or empty line resets every field to null. Otherwise each field is read in turn, and a
	 * field missing at the end of the line becomes an empty string rather than null.
	 */
	public void fromLine(String line) {
		if (!StringUtils.isEmpty(line)) {
			AtomicInteger pos = new AtomicInteger(0);
			names = read(line, pos);
			street = read(line, pos);
			country = read(line, pos);
			zip = read(line, pos);
			city = read(line, pos);
		} else {
			names = null;
			street = null;
			country = null;
			zip = null;
			city = null;
		}
	}

	public static Address of(String line) {
		Address address = new Address();
		address.fromLine(line);
		return address;
	}
	
	/**
	 * The shared pos advances across calls, so the five reads consume the line in sequence.
	 * Reading stops at an unescaped comma, which is skipped, and a backslash makes the following
	 * character literal.
	 */
	private String read(String line, AtomicInteger pos) {
		StringBuilder s = new StringBuilder();
		while (pos.get() < line.length() && line.charAt(pos.get()) != ',') {
			char c = line.charAt(pos.get());
			pos.incrementAndGet();
			if (c == '\\') {
				c = line.charAt(pos.get());
				pos.incrementAndGet();
			}
			s.append(c);
		}
		if (pos.get() < line.length()) {
			pos.incrementAndGet();
		}
		return s.toString();
	}
	
	public boolean isSwissOrLichtenstein() {
		return StringUtils.equals(country,"CH", "LI");
	}
	
	@Width(value = 150, maxWidth = 200)
	public String getZipCity() {
		// On the key object $ this returns a method key for "zipCity", so the getter can serve as
		// a property reference for forms and validation. On any other instance it computes the
		// text.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "zipCity");
		} else {
			return getZipCity(Settings.get());
		}
	}
	public String getZipCity(Settings settings) {
		StringBuilder s = new StringBuilder();
		// The country is passed as an empty string when it equals the settings country, so for a
		// settings country of CH an address CH, 8000, Zürich yields only zip and city.
		String country = StringUtils.equals(this.country, settings.country) ? "" : this.country;
		StringUtils.appendLine(s, country, zip, city);
		return s.toString();
	}
	public void setNames(String firstName, String lastName) {
		this.names = concat(firstName, lastName, ' ');
	}
	/**
	 * Empty parts are skipped, so the delimiter appears only between two non-empty values, e.g.
	 * concat("", "Muster", ' ') gives "Muster".
	 */
	public static String concat(String a, String b, char delimiter) {
		StringBuilder s = new StringBuilder();
		if (!StringUtils.isEmpty(a)) s.append(a);
		if (!StringUtils.isEmpty(b)) {
			if (!s.isEmpty()) s.append(delimiter);
			s.append(b);
		}
		return s.toString();
	}

	public void setNames(String salutation, String title, String firstName, String lastName) {
		// Salutation and title form the first line and first and last name the second. The newline
		// is added only when both halves are non-empty.
		this.names = concat(concat(salutation, title, ' '), concat(firstName, lastName, ' '), '\n');
	}

	@Override
	public CharSequence render() {
		StringBuilder s = new StringBuilder();
		render(s);
		return s;
	}
	
	public void render(StringBuilder s) {
		StringUtils.appendLine(s, names);
		StringUtils.appendLine(s, street);
		if (!StringUtils.isEmpty(city)) {
			// Unlike getZipCity, a blank country here also suppresses the country prefix.
			if (StringUtils.isBlank(country) || StringUtils.equals(country, Settings.get().country)) {
				// no country note if own country 
				StringUtils.appendLine(s, zip, city);
			} else {
				StringUtils.appendLine(s, country, zip, city);
			}
		}
		// Trailing whitespace is trimmed so the rendering ends with its last visible character.
		while (!s.isEmpty() && Character.isWhitespace(s.charAt(s.length() - 1))) {
			s = s.delete(s.length()-1, s.length());
		}
	}

	
	public String renderAsLine() {
		return renderAsLine(Settings.get());
	}
	
	public String renderAsLine(Settings settings) {
		StringBuilder s = new StringBuilder();
		if (!StringUtils.isEmpty(names)) { s.append(names); }
		if (!StringUtils.isEmpty(street)) {
			if (!s.isEmpty()) s.append(", ");
			s.append(street);
		}
		
		String zipAndCity = getZipCity(settings);
		if (!StringUtils.isEmpty(zipAndCity)) {
			if (!s.isEmpty()) s.append(", ");
			// getZipCity already prefixes the country when it differs
			s.append(zipAndCity);
		}
		return s.toString();
	}
	
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		validateCountry(messages);
		validateZip(messages);
		validateCity(messages);
		return messages;
	}
	
	/**
	 * Country is required only once zip or city is filled.
	 */
	protected void validateCountry(List<ValidationMessage> messages) {
		if (StringUtils.isEmpty(country) && (!StringUtils.isEmpty(zip) || !StringUtils.isEmpty(city))) {
			messages.add(Validation.createEmptyValidationMessage($.country));
		}
	}
	
	protected void validateZip(List<ValidationMessage> messages) {
		// For CH or LI the zip must parse as an integer from 1000 to 9999, so "800" and "80a" are
		// both invalid. A city without a zip is reported as an empty zip.
		if (isSwissOrLichtenstein()) {
			if (!StringUtils.isEmpty(zip)) {
				try {
					Integer z = Integer.parseInt(zip);
					if (z < 1000 || z > 9999) {
						messages.add(Validation.createInvalidValidationMessage($.zip));
					}
				} catch (NumberFormatException x) {
					messages.add(Validation.createInvalidValidationMessage($.zip));
				}
			} else {
				if (!StringUtils.isEmpty(city)) {
					messages.add(Validation.createEmptyValidationMessage($.zip));
				}
			}
		} else {
			if (StringUtils.isEmpty(zip) && !StringUtils.isEmpty(city)) {
				messages.add(Validation.createEmptyValidationMessage($.zip));
			}
		}
	}
	
	protected void validateCity(List<ValidationMessage> messages) {
		if (StringUtils.isEmpty(city) && !StringUtils.isEmpty(zip)) {
			messages.add(Validation.createEmptyValidationMessage($.city));
		}
	}
	
	/**
	 * The caller's key object supplies the properties, and all five are flagged at once when the
	 * address is empty.
	 */
	public void validateNotEmpty(List<ValidationMessage> validationMessages, Address keyObject) {
		if (isEmpty()) {
			validationMessages.add(Validation.createEmptyValidationMessage(keyObject.names));
			validationMessages.add(Validation.createEmptyValidationMessage(keyObject.street));
			validationMessages.add(Validation.createEmptyValidationMessage(keyObject.country));
			validationMessages.add(Validation.createEmptyValidationMessage(keyObject.zip));
			validationMessages.add(Validation.createEmptyValidationMessage(keyObject.city));
		}
	}

	/**
	 * Country is not checked, so an address holding only a country counts as empty.
	 */
	public boolean isEmpty() {
		return StringUtils.isEmpty(names) && StringUtils.isEmpty(street) && StringUtils.isEmpty(zip) && StringUtils.isEmpty(city);
	}
}
