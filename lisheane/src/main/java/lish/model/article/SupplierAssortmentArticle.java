/*
 * Holds one catalogue line: number, name, description, EAN, manufacturer data, unit and price. It
 * is searchable by number, name, EAN and manufacturer number.
 */
package lish.model.article;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;

/**
 * An article of a supplier's catalogue.
 */
public class SupplierAssortmentArticle {

	public static final SupplierAssortmentArticle $ = Keys.of(SupplierAssortmentArticle.class);

	public Integer id;

	/**
	 * Each line belongs to exactly one imported catalogue.
	 */
	@NotEmpty
	public SupplierAssortment assortment;

	@NotEmpty
	@Searched
	@Size(60)
	public String number;

	@Searched
	@Size(255)
	public String name;

	@Size(4000)
	public String description;

	@Searched
	@Size(20)
	public String ean;

	@Size(255)
	public String manufacturer;

	@Searched
	@Size(60)
	public String manufacturerNumber;

	@Size(20)
	public String unit;

	/**
	 * The price has two decimals.
	 */
	@Decimal(2)
	public BigDecimal price;
}
