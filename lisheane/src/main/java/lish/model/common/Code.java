package lish.model.common;

import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * Base of the named codes (departments, tags, stocks ...) that can be deactivated.
 */
public abstract class Code extends Dbo implements org.minimalj.model.Code, Rendering {

	/**
	 * Required and at most 60 characters, for every code class.
	 */
	@NotEmpty
	@Size(60)
	public String name;

	@Override
	public CharSequence render() {
		return name;
	}
}
