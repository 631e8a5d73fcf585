/*
 * Parses company numbers. Text that starts with CHE, or has only digits, spaces, dots and dashes,
 * is treated as Swiss. It must then contain exactly nine digits, which are reformatted. Any other
 * text is kept in upper case. Rendering returns the stored text unchanged.
 */
package lish.frontend.util;

import java.util.Random;

import org.minimalj.frontend.form.element.FormatFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.StringUtils;

/**
 * Company identification number. A Swiss UID (nine digits, with or without the prefix CHE) is
 * written as CHE-123.456.789, other numbers are kept as entered.
 */
public class UidFormElement extends FormatFormElement<String> {

	private static final String SWISS_PREFIX = "CHE";

	public UidFormElement(String key) {
		super(Keys.getProperty(key), true);
	}

	@Override
	protected String getAllowedCharacters(Property property) {
		return null;
	}

	@Override
	protected int getAllowedSize(Property property) {
		return AnnotationUtil.getSize(property);
	}

	@Override
	protected String parse(String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		String uid = text.trim().toUpperCase();
		String digits = uid.replaceAll("[^0-9]", "");
		// For example, "123 456 789" counts as Swiss and becomes CHE-123.456.789, while "de123" is
		// not Swiss and is returned as "DE123".
		boolean swiss = uid.startsWith(SWISS_PREFIX) || uid.matches("[0-9 .\\-]+");
		if (!swiss) {
			return uid;
		}
		// A Swiss-looking entry with a different digit count, such as "CHE-12.345", becomes an
		// invalid value that keeps the entered text.
		if (digits.length() != 9) {
			return InvalidValues.createInvalidString(text);
		}
		return SWISS_PREFIX + "-" + digits.substring(0, 3) + "." + digits.substring(3, 6) + "." + digits.substring(6, 9);
	}

	@Override
	protected String render(String value) {
		return value;
	}

	@Override
	public void mock() {
		StringBuilder digits = new StringBuilder();
		Random random = new Random();
		for (int i = 0; i < 9; i++) {
			digits.append(random.nextInt(10));
		}
		// Nine random digits are passed through parse, so the mock value is in the CHE-xxx.xxx.xxx
		// form.
		setValue(parse(digits.toString()));
	}
}
