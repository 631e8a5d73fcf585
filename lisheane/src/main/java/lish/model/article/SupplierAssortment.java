/*
 * Holds the header of one imported supplier catalogue: the supplier, catalogue name, id, version,
 * date and currency.
 */
package lish.model.article;

import java.time.LocalDate;

import lish.model.person.Person;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * A supplier's catalogue, as imported from a BMEcat file.
 */
public class SupplierAssortment {

	public static final SupplierAssortment $ = Keys.of(SupplierAssortment.class);

	public Integer id;

	@NotEmpty
	public Person supplier;

	@Size(255)
	public String name;

	@Size(60)
	public String catalogId;

	@Size(20)
	public String catalogVersion;

	public LocalDate date;

	/**
	 * The three-character currency, the same size as the settings' currency.
	 */
	@Size(3)
	public String currency;
}
