package lish.model.common;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;

import lish.model.admin.Settings;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

/**
 * The rate of a foreign currency from a date on.
 */
public class ExchangeRate implements Code {

	public static final ExchangeRate $ = Keys.of(ExchangeRate.class);

	public Integer id;

	@NotEmpty
	@Size(3)
	public String currency;

	@NotEmpty
	public LocalDate date;

	@NotEmpty
	@Decimal(6)
	@Comment("Betrag in der Währung der Firma für eine Einheit der Fremdwährung")
	public BigDecimal rate;

	/**
	 * The rate valid today for the currency: 1 for the currency of the settings (or none),
	 * null if no rate is known.
	 */
	public static BigDecimal get(String currency) {
		// An empty currency or the currency of the settings needs no conversion, so no rate record
		// is read.
		if (StringUtils.isEmpty(currency) || StringUtils.equals(currency, Settings.get().currency)) {
			return BigDecimal.ONE;
		}
		LocalDate today = LocalDate.now();
		// Of the rates dated today or earlier the latest wins; a rate dated later only applies
		// from its date on.
		return Codes.get(ExchangeRate.class).stream() //
				.filter(r -> StringUtils.equals(r.currency, currency) && r.date != null && !r.date.isAfter(today)) //
				.max(Comparator.comparing((ExchangeRate r) -> r.date)) //
				.map(r -> r.rate).orElse(null);
	}
}
