package lish.frontend.util;

import java.util.ArrayList;
import java.util.List;

import lish.model.admin.Settings;

import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.util.StringUtils;

/**
 * Chooses the currency among the base currency and the active currencies of the settings.
 */
public class CurrencyFormElement extends ComboBoxFormElement<String> {

	public CurrencyFormElement(String key) {
		// The currencies are read from the settings once, when the element is built, so later
		// changes to the settings are not seen here.
		super(key, getCurrencies(), NO_NULL_STRING);
	}

	/**
	 * The base currency first, then the active currencies as listed in the settings (separated
	 * by commas, semicolons or spaces), each only once.
	 */
	public static List<String> getCurrencies() {
		Settings settings = Settings.get();
		List<String> currencies = new ArrayList<>();
		currencies.add(settings.currency);
		if (!StringUtils.isBlank(settings.activeCurrencies)) {
			// With base "CHF" and active " chf; eur,usd " the list is CHF, EUR, USD.
			for (String currency : settings.activeCurrencies.trim().split("[,;\\s]+")) {
				currency = currency.toUpperCase();
				if (!currency.isEmpty() && !currencies.contains(currency)) {
					currencies.add(currency);
				}
			}
		}
		return currencies;
	}
}
