package lish.model.article;

import lish.model.common.Code;

import org.minimalj.model.Keys;

/**
 * Group of articles, used to filter and report articles.
 */
public class ArticleGroup extends Code {

	public static final ArticleGroup $ = Keys.of(ArticleGroup.class);

	/**
	 * Name, active flag and audit fields come from Code.
	 */
	public Integer id;
}
