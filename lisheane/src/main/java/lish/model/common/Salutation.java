package lish.model.common;

import java.util.HashSet;
import java.util.Set;

import org.minimalj.model.Keys;

/**
 * A salutation like "Herr" or "Frau" and the kinds of person it addresses.
 */
public class Salutation extends Code {

	public static final Salutation $ = Keys.of(Salutation.class);

	public Integer id;

	/**
	 * Final and filled in place; one salutation may address several kinds of person.
	 */
	public final Set<SalutationType> salutationTypes = new HashSet<>();

	public enum SalutationType {
		male, female, familiy;
	}
}
