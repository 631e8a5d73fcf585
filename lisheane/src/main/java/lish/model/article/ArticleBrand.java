package lish.model.article;

import lish.model.common.Code;

import org.minimalj.model.Keys;

/**
 * Brand or manufacturer of an article.
 */
public class ArticleBrand extends Code {

	public static final ArticleBrand $ = Keys.of(ArticleBrand.class);

	/**
	 * Name, active flag and audit fields come from Code.
	 */
	public Integer id;
}
