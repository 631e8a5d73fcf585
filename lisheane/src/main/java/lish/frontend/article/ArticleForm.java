/*
 * An editable form for an ArticleView: the fields shared through the article base on one line,
 * then a table with one row form per variant built by VariantFormFactory. setObject keeps the view
 * in articleView because the add-variant action in the table footer appends straight to its
 * articles list. It then runs the change listener that the table gave the factory, so the new row
 * appears. StockQtyListFormElement is also used without an article, by ProductionsEditor, to edit
 * a free list of stock quantities.
 */
package lish.frontend.article;

import java.util.List;

import lish.backend.common.NextNumberTransaction;
import lish.frontend.order.ArticleFormElement;
import lish.frontend.util.StockFormElement;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleView;
import lish.model.common.Numbering;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ListFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Rendering;

/**
 * An article with its variants: what the variants share (unit, VAT) and one line per variant.
 * For articles (not services) each variant has its quantities per stock.
 */
public class ArticleForm extends Form<ArticleView> {
	/**
	 * Set by setObject; AddVariantAction reads it, so it must have been set before the footer
	 * action runs.
	 */
	private ArticleView articleView;

	public ArticleForm(ArticleBase.ArticleType articleType) {
		super(Form.EDITABLE, 3);
		line(ArticleView.$.articleBase.articleUnit, ArticleView.$.articleBase.vatType, ArticleView.$.articleBase.vat);
		addTitle("Varianten");
		// Stock quantities are shown only for the article type article; other types, such as
		// services, get rows without the stock column.
		line(new TableFormElement<>(ArticleView.$.articles, new VariantFormFactory(articleType == ArticleBase.ArticleType.article), true));
	}

	@Override
	public void setObject(ArticleView articleView) {
		this.articleView = articleView;
		super.setObject(articleView);
	}

	private class VariantFormFactory implements TableFormElement.TableRowFormFactory<Article> {
		private final boolean withStock;
		/**
		 * Handed in by the table element; AddVariantAction calls it, so it must have been set
		 * before the action runs.
		 */
		private Runnable changeListener;

		public VariantFormFactory(boolean withStock) {
			this.withStock = withStock;
		}

		@Override
		public Form<Article> create(Article article, int row, boolean editable) {
			// Five columns with the stock list, four without it; createFooter uses the same count
			// so the footer lines up with the rows.
			Form<Article> form = new Form<>(editable, withStock ? 5 : 4);
			// Captions appear only above the first row, so the table shows one header line.
			form.setIgnoreCaption(row > 0);
			if (withStock) {
				// The unit given to new stock entries is taken from the variant, or null if it has
				// no stock quantity.
				String unit = article.stockQty != null ? article.stockQty.unit : null;
				form.line(Article.$.number, Article.$.name, Article.$.variant, Article.$.price, new StockQtyListFormElement(Article.$.stockQty.stockQtys, Article.ArticleRef.of(article), unit));
			} else {
				form.line(Article.$.number, Article.$.name, Article.$.variant, Article.$.price);
			}
			return form;
		}

		@Override
		public IComponent createFooter() {
			return TableFormElement.TableRowFormFactory.createFooter(List.of(new AddVariantAction()), withStock ? 5 : 4, Form.DEFAULT_COLUMN_WIDTH);
		}

		@Override
		public void setChangeListener(Runnable changeListener) {
			this.changeListener = changeListener;
		}

		private class AddVariantAction extends Action {

			public AddVariantAction() {
				super("Variante hinzufügen");
			}

			@Override
			public void run() {
				// Works on the view's list directly and copies from the first variant, so at least
				// one variant must exist.
				List<Article> articles = articleView.articles;
				Article first = articles.get(0);
				Article variant = new Article();
				// Takes the next value from the shared counter of temporary ids and counts it
				// down, so each new unsaved variant gets a distinct id.
				variant.id = Article.NEXT_TEMP_ID.getAndDecrement();
				// The article number is fetched from the backend as soon as the action runs.
				variant.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.article));
				// Shares the article base and copies name, price and stock unit from the first
				// variant; the variant text is left empty for the user.
				variant.articleBase = first.articleBase;
				variant.name = first.name;
				variant.price = first.price;
				variant.stockQty = new Article.ArticleStockQty();
				variant.stockQty.unit = first.stockQty != null ? first.stockQty.unit : null;
				articles.add(variant);
				// Tells the table to rebuild so the appended variant shows up.
				changeListener.run();
			}
		}
	}

	/**
	 * Quantities per stock, each entered in a small dialog. With an article given the entries are
	 * of this article, else the article is chosen for each entry.
	 */
	public static class StockQtyListFormElement extends ListFormElement<StockQty> {
		/**
		 * Null means each entry gets its own article field.
		 */
		private final Article.ArticleRef article;
		private final String unit;

		public StockQtyListFormElement(List<StockQty> key, Article.ArticleRef article, String unit) {
			super(key);
			this.article = article;
			this.unit = unit;
		}

		@Override
		protected StockQty createEntry() {
			StockQty stockQty = new StockQty();
			stockQty.article = article;
			stockQty.unit = unit;
			// A new entry starts at the first active stock, or with no stock if none is active.
			stockQty.stock = Stock.StockRef.getActives().stream().findFirst().orElse(null);
			return stockQty;
		}

		@Override
		protected Form<StockQty> createForm(boolean newObject) {
			Form<StockQty> form = new Form<>();
			if (article == null) {
				form.line(new ArticleFormElement<>(StockQty.$.article));
			}
			// The stock can be chosen only for a new entry; an existing entry shows it read only.
			form.line(newObject ? new StockFormElement(StockQty.$.stock, null) : Form.readonly(StockQty.$.stock));
			form.line(StockQty.$.qty);
			return form;
		}

		@Override
		protected CharSequence render(StockQty stockQty) {
			// Without a fixed article the article name comes first, because the list can mix
			// articles.
			return article == null ? Rendering.toString(stockQty.article) + ", " + stockQty.render() : stockQty.render();
		}
	}
}
