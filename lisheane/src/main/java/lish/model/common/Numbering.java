package lish.model.common;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

/**
 * The number range of one kind of document: the next number and its prefix, e.g. "RG-" 7 gives
 * "RG-7".
 */
public class Numbering {

	public static final Numbering $ = Keys.of(Numbering.class);

	public Integer id;

	@NotEmpty
	public NumberType type;

	@Size(20)
	public String prefix;

	@NotEmpty
	public Integer nextNumber = 1;

	@NotEmpty
	public Boolean customNumbers = false;

	public enum NumberType {
		article, delivery, invoice, offer, person, purchase, sale, intake, reminder, relocation, bill, employee;

		/**
		 * The type of an entity class by its simple name, e.g. Invoice gives invoice.
		 * 
		 * @throws IllegalArgumentException for a class without numbering
		 */
		public static NumberType valueOf(Class<?> clazz) {
			// Relies on the constant names matching the class names: renaming either makes
			// Enum.valueOf throw IllegalArgumentException.
			return valueOf(StringUtils.lowerFirstChar(clazz.getSimpleName()));
		}
	}
}
