package lish.model.article;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

/**
 * One part of a bundle: an article and the quantity of it contained in one bundle.
 */
public class ArticlePart {

	public static final ArticlePart $ = Keys.of(ArticlePart.class);

	@NotEmpty
	public Article.ArticleRef part;

	@NotEmpty
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty = BigDecimal.ONE;
}
