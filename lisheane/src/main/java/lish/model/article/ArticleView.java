package lish.model.article;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.minimalj.model.Keys;

/**
 * An article with all its variants, edited and saved together.
 */
public class ArticleView {

	public static final ArticleView $ = Keys.of(ArticleView.class);

	/**
	 * The variant this view was opened for.
	 */
	public Integer articleId;

	public ArticleBase articleBase;

	public final List<Article> articles = new ArrayList<>();

	/**
	 * A variant takes name and prices from its prototype where it has no value of its own.
	 */
	public void copyValuesFromPrototypes() {
		// One pass in list order: when a prototype has its own prototype, it passes on inherited
		// values only if it comes earlier in the list.
		for (Article article : articles) {
			if (article.prototype == null) {
				continue;
			}
			// a != article keeps a variant from serving as its own prototype.
			Article prototype = articles.stream().filter(a -> a != article && Objects.equals(a.id, article.prototype.id)).findFirst().orElse(null);
			if (prototype != null) {
				// Only null is filled in; an empty string counts as a value of the variant's own.
				if (article.name == null) {
					article.name = prototype.name;
				}
				if (article.price == null) {
					article.price = prototype.price;
				}
				if (article.purchasePrice == null) {
					article.purchasePrice = prototype.purchasePrice;
				}
			}
		}
	}
}
