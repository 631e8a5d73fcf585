package lish.model.hr;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Size;

/**
 * The Swiss social security number (AHV number) of a person.
 */
public class Vn implements Rendering {

	public static final Vn $ = Keys.of(Vn.class);

	/**
	 * Sixteen characters fit the dotted form of the example: 13 digits and 3 dots.
	 */
	@Size(16)
	@Comment("z.B. 756.1234.5678.97")
	public String number;

	@Override
	public CharSequence render() {
		return number;
	}
}
