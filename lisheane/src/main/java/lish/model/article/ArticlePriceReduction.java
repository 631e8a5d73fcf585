/*
 * Holds the data for a quantity discount: an article, an optional tariff, the quantity from which
 * it applies and a percentage.
 */
package lish.model.article;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Reduction of an article's price from a quantity on, optionally only for one tariff.
 */
public class ArticlePriceReduction {

	public static final ArticlePriceReduction $ = Keys.of(ArticlePriceReduction.class);

	public Integer id;

	@NotEmpty
	public Article.ArticleRef article;

	@Comment("Leer: gilt für alle Tarife")
	public Tariff tariff;

	@NotEmpty
	@Comment("Ab dieser Menge gilt die Reduktion")
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal fromQty;

	/**
	 * The percentage has two decimals, for example 12.50.
	 */
	@NotEmpty
	@Comment("Reduktion in Prozent")
	@Decimal(2)
	public BigDecimal percent;
}
