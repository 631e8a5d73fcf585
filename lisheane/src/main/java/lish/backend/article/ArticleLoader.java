/*
 * Reads the article by id and then every article with the same article base, ordered by number.
 * Each of them gets the shared base and a new stock quantity holder, with the unit rendered from
 * the base's article unit and rows from StockQtyViewLoader. The result holds one view, or is empty
 * if the id has no article.
 */
package lish.backend.article;

import java.util.List;

import lish.backend.stock.StockQtyViewLoader;
import lish.model.article.Article;
import lish.model.article.ArticleView;

import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * The article with all the variants of its article base and their stock quantities. Empty if
 * the article does not exist.
 */
public class ArticleLoader implements Transaction<List<ArticleView>> {
	private static final long serialVersionUID = 1L;

	private final Integer articleId;

	public ArticleLoader(Integer articleId) {
		this.articleId = articleId;
	}

	@Override
	public List<ArticleView> execute() {
		Article article = read(Article.class, articleId);
		if (article == null) {
			return List.of();
		}
		ArticleView articleView = new ArticleView();
		articleView.articleId = articleId;
		articleView.articleBase = article.articleBase;
		articleView.articles.addAll(find(Article.class, By.field(Article.$.articleBase, article.articleBase).order(Article.$.number)));
		for (Article variant : articleView.articles) {
			// Every variant is given the same base object as the view.
			variant.articleBase = articleView.articleBase;
			variant.stockQty = new Article.ArticleStockQty();
			variant.stockQty.unit = Rendering.toString(articleView.articleBase.articleUnit);
			variant.stockQty.stockQtys.addAll(new StockQtyViewLoader(variant.id).execute());
		}
		return List.of(articleView);
	}
}
