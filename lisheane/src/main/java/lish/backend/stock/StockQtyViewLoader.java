/*
 * Loads every stock quantity row of one article and sets on each row the article's unit as text,
 * which is read once from the article base.
 */
package lish.backend.stock;

import java.util.List;

import lish.model.article.Article;
import lish.model.stock.StockQty;

import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * The quantities of an article per stock (and charge), with the unit of the article.
 */
public class StockQtyViewLoader implements Transaction<List<StockQty>> {
	private static final long serialVersionUID = 1L;

	private final Integer articleId;

	public StockQtyViewLoader(Integer articleId) {
		this.articleId = articleId;
	}

	@Override
	public List<StockQty> execute() {
		Article article = read(Article.class, articleId);
		// If the article or its base is missing, the unit stays null on every row, but the rows
		// are still found by the article id.
		String unit = article != null && article.articleBase != null ? Rendering.toString(article.articleBase.articleUnit) : null;
		List<StockQty> stockQtys = find(StockQty.class, By.field(StockQty.$.article.id, articleId));
		// The unit is only set on the returned objects; nothing is written back.
		stockQtys.forEach(stockQty -> stockQty.unit = unit);
		return stockQtys;
	}
}
