package lish.model.sale;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import lish.model.article.Article;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.model.Selection;
import org.minimalj.repository.query.By;

/**
 * The stock quantities (stock place and charge) of an article to choose from when the article is
 * taken out of stock.
 */
public class StockQtySelection extends Selection<StockQty> {

	public StockQtySelection() {
		super();
	}

	public StockQtySelection(StockQty selectedValue, List<StockQty> values) {
		super(selectedValue, values);
	}

	/**
	 * The available quantities of the article, optionally limited to one stock. The given charge
	 * is preselected, with only one quantity available that one.
	 */
	public static StockQtySelection of(Article.ArticleRef article, Stock.StockRef stock, ArticleCharge articleCharge) {
		// Only entries with a positive quantity are offered; a null quantity is dropped as well.
		// With a stock given, an entry passes if its stock is that stock or its stock is a place
		// whose parent is that stock.
		List<StockQty> values = Backend.find(StockQty.class, By.field(StockQty.$.article, article)).stream()
				.filter(sq -> sq.qty != null && sq.qty.compareTo(BigDecimal.ZERO) > 0)
				.filter(sq -> stock == null || sq.stock != null && (Objects.equals(stock.id, sq.stock.id) || sq.stock.getStock() != null && Objects.equals(stock.id, sq.stock.getStock().id)))
				.toList();
		StockQty selected = null;
		// With a charge given, the first entry of that charge is preselected, or nothing if no
		// entry matches. Without a charge, an entry is preselected only when it is the only one.
		if (articleCharge != null) {
			selected = values.stream().filter(sq -> sq.articleCharge != null && Objects.equals(sq.articleCharge.id, articleCharge.id)).findFirst().orElse(null);
		} else if (values.size() == 1) {
			selected = values.get(0);
		}
		return new StockQtySelection(selected, values);
	}

	public boolean moreThanOneStock() {
		// Entries without a stock count together as one stock (null id).
		return values != null && values.stream().map(sq -> sq.stock != null ? sq.stock.id : null).distinct().count() > 1;
	}

	/**
	 * True when some stock appears in more than one entry, e.g. three entries in two stocks.
	 * Entries without a stock are grouped under null here too.
	 */
	public boolean moreThanOneChargeForStock() {
		return values != null && values.stream().map(sq -> sq.stock != null ? sq.stock.id : null).distinct().count() < values.size();
	}
}
