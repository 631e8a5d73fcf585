/*
 * A named, searchable selection of articles that can be deactivated like other entities.
 */
package lish.model.article;

import java.util.ArrayList;
import java.util.List;

import lish.model.common.Dbo;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;

/**
 * A selection of articles with their own prices.
 */
public class Assortment extends Dbo {

	public static final Assortment $ = Keys.of(Assortment.class);

	public Integer id;

	@NotEmpty
	@Searched
	@Size(255)
	public String name;

	/**
	 * Each entry refers to an article and may carry its own price for this assortment.
	 */
	public List<AssortmentArticle> articles = new ArrayList<>();
}
