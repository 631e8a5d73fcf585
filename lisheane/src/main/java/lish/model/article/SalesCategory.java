package lish.model.article;

import lish.model.common.Code;

import org.minimalj.model.Keys;

/**
 * Category under which articles are sold, used to filter and report articles.
 */
public class SalesCategory extends Code {

	public static final SalesCategory $ = Keys.of(SalesCategory.class);

	/**
	 * Name, active flag and audit fields come from Code.
	 */
	public Integer id;
}
