/*
 * Saves an article base with all its variant articles, books changed stock quantities and returns
 * the reloaded view of the first article. The base is updated first and then set on each article.
 * Articles with a negative id are inserted. Any other article is updated only when it differs from
 * the stored row, ignoring audit fields and quantity values. New ids replace the temporary ones
 * wherever articles in the same view use them as prototype or first part.
 */
package lish.backend.article;

import lish.backend.stock.StockTrxTransaction;
import lish.model.article.Article;
import lish.model.article.ArticleView;
import lish.model.stock.StockQty;

import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;

public class SaveArticleWithVariantsTransaction implements Transaction<ArticleView> {
	private static final long serialVersionUID = 1L;

	private final ArticleView articleView;

	public SaveArticleWithVariantsTransaction(ArticleView articleView) {
		this.articleView = articleView;
	}

	@Override
	public ArticleView execute() {
		articleView.copyValuesFromPrototypes();

		repository().update(articleView.articleBase);
		articleView.articles.stream().forEach(article -> {
			article.articleBase = articleView.articleBase;

			Integer articleId = article.id;
			// A negative id marks an article that has not been stored yet.
			boolean idBeforeWasTemporary = articleId < 0;
			if (idBeforeWasTemporary) {
				// insert returns the generated id, which replaces the temporary one.
				article.id = (Integer) insert(article);
			} else {
				Article dbArticle = read(Article.class, article.id);
				// lastUpdate sollte nicht verändert werden, obwohl es sich ja
				// schon geändert hat
				article.lastUpdate = null;
				// Audit fields are cleared on both sides so they never count as a difference in
				// the comparison below.
				dbArticle.lastUpdate = null;
				article.lastChangeUser = null;
				dbArticle.lastChangeUser = null;
				dbArticle.articleBase.lastUpdate = null;
				article.articleBase.lastUpdate = null;
				dbArticle.articleBase.lastChangeUser = null;
				article.articleBase.lastChangeUser = null;

				// Lagermengen werden durch eigene Buchungen geändert, nicht durch
				// einen Wert, der beim Speichern des Artikels hochgeschickt wurde.
				dbArticle.stockQty = article.stockQty;
				dbArticle.packageQty = article.packageQty;

				if (!EqualsHelper.equals(dbArticle, article)) {
					repository().update(article);
				}
			}
			// articleId still holds the old temporary id, which is what the other articles refer
			// to.
			if (idBeforeWasTemporary) {
				// Updates temporary Primary Keys at the not yet persisted articles
				articleView.articles.forEach(av -> {
					if (av.prototype != null && av.prototype.id.equals(articleId)) {
						av.prototype.id = article.id;
					}
					if (!av.parts.isEmpty() && av.parts.get(0).part.id.equals(articleId)) {
						av.parts.get(0).part.id = article.id;
					}
				});
			}

			if (article.stockQty != null && article.stockQty.stockQtys != null) {
				for (StockQty stockQty : article.stockQty.stockQtys) {
					// A stock quantity without an id is always booked; one with an id is booked
					// only when its qty differs from the stored one.
					if (stockQty.id != null) {
						StockQty existingStockQty = repository().read(StockQty.class, stockQty.id);
						if (existingStockQty != null && EqualsHelper.equals(existingStockQty.qty, stockQty.qty)) {
							continue;
						}
					}
					StockTrxTransaction trx = StockTrxTransaction.from(stockQty);
					// The booking has this article on both sides.
					trx.fromArticle = trx.toArticle = Article.ArticleRef.of(article);
					trx.execute();
				}
			}
		});
		// The first article of the view is reloaded so the caller gets the stored state.
		return new ArticleLoader(articleView.articles.get(0).id).execute().get(0);
	}
}
