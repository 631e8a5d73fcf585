package lish.model.article;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

/**
 * An article of an assortment with the price it has there.
 */
public class AssortmentArticle {

	public static final AssortmentArticle $ = Keys.of(AssortmentArticle.class);

	public Integer id;

	@NotEmpty
	public Article.ArticleRef article;

	/**
	 * Not required, so an assortment article may have no price of its own.
	 */
	@Decimal(2)
	public BigDecimal price;
}
