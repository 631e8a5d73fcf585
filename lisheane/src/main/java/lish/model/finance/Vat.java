package lish.model.finance;

import java.math.BigDecimal;
import java.time.Year;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lish.model.common.Dbo;
import lish.model.order.Order;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;

/**
 * A VAT category of a country, for example the normal or the reduced rate. Its percent depends on
 * the year and is kept in the VatValue codes.
 */
public class Vat extends Dbo implements Code, Rendering {

	public static final Vat $ = Keys.of(Vat.class);

	public Integer id;

	@Size(2)
	@NotEmpty
	public String country;

	@Size(60)
	@NotEmpty
	@Searched
	public String description;

	@Override
	public CharSequence render() {
		return description;
	}

	/**
	 * The percent of the latest VatValue of this category that starts in or before the given year
	 * (the current year when null); zero when there is none.
	 */
	public BigDecimal getVatPercent(Integer year) {
		// A null year means the current year, so the result can change at the turn of a year.
		int vatYear = year != null ? year : Year.now().getValue();
		// Only values of this category (compared by id) with a year at or before vatYear count,
		// and the latest year wins. Example: values from year Y and Y+5 give the Y percent for
		// every year from Y to Y+4.
		Optional<VatValue> vatValue = Codes.get(VatValue.class).stream()
				.filter(v -> EqualsHelper.equalsById(v.vat, this) && v.year != null && v.year <= vatYear)
				.max(Comparator.comparing(v -> v.year));
		// Without a matching value the percent is zero, not null.
		return vatValue.map(v -> v.percent).orElse(BigDecimal.ZERO);
	}

	/**
	 * The year whose rates contain all VAT percents of the order's positions: the year of the order
	 * date (or the current year) if it does, else the nearest earlier year, else the nearest later
	 * year of the VatValue codes. Without positions with a percent, or when no year matches, the
	 * year of the order date.
	 */
	public static Integer guessVatYear(Order<?, ?> order) {
		int defaultYear = order.date != null ? order.date.getYear() : Year.now().getValue();
		// Null and zero percents are dropped, so only nonzero rates decide the year.
		List<BigDecimal> percents = order.positions.stream().map(p -> p.vatPercent).filter(Objects::nonNull).filter(p -> p.signum() != 0).toList();
		if (percents.isEmpty()) {
			return defaultYear;
		}
		// These are the bounds of the search; without any VatValue years both bounds are the
		// default year.
		List<Integer> years = Codes.get(VatValue.class).stream().map(v -> v.year).filter(Objects::nonNull).toList();
		int minYear = years.stream().min(Integer::compare).orElse(defaultYear);
		int maxYear = years.stream().max(Integer::compare).orElse(defaultYear);
		// Earlier years are tried first, going back, before any later year is tried.
		for (int year = defaultYear; year >= minYear; year--) {
			if (matches(percents, year)) {
				return year;
			}
		}
		for (int year = defaultYear + 1; year <= maxYear; year++) {
			if (matches(percents, year)) {
				return year;
			}
		}
		return defaultYear;
	}

	private static boolean matches(List<BigDecimal> percents, int year) {
		// These are the rates of all categories in that year; an order percent matches if any of
		// them equals it.
		List<BigDecimal> yearPercents = Codes.get(Vat.class).stream().map(vat -> vat.getVatPercent(year)).toList();
		// compareTo ignores scale, so 8.1 matches 8.10.
		return percents.stream().allMatch(p -> yearPercents.stream().anyMatch(y -> y.compareTo(p) == 0));
	}
}
