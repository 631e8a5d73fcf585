package lish.model.common;

import lish.model.order.OrderView;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * Header and footer text that a new order of the type gets in the language of the settings.
 */
public class TextTemplate extends Code {

	public static final TextTemplate $ = Keys.of(TextTemplate.class);

	public Integer id;

	@NotEmpty
	public OrderView.OrderType orderType;

	/**
	 * Two-letter language code, matched against the language of the settings.
	 */
	@Size(2)
	@Comment("de, fr, en, etc.")
	public String language;

	/**
	 * Header and footer hold up to 1023 characters each.
	 */
	@Size(1023)
	public String header;

	@Size(1023)
	public String footer;
}
