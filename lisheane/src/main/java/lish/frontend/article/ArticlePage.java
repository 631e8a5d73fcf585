/*
 * A read-only page for one article: each getContent loads an ArticleDetailView for the current
 * ArticleView and shows it in titled tables. The articles list is the wheel order. The current
 * index is found by matching articleView.articleId, and wheeling loads the view of the neighbour
 * and shows this same page again. The edit action loads the view again and edits it in
 * ArticleForm. It saves through SaveArticleWithVariantsTransaction and then reloads the page for
 * the same article id.
 */
package lish.frontend.article;

import java.util.List;

import lish.backend.article.ArticleDetailLoader;
import lish.backend.article.ArticleLoader;
import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.model.article.Article;
import lish.model.article.ArticleDetailView;
import lish.model.article.ArticleDetailView.ArticeDetailOrder;
import lish.model.article.ArticleDetailView.ArticeDetailSaleMonthly;
import lish.model.article.ArticleView;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IContent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.Rendering;

/**
 * An article with its variants, its stock, the quantities sold per month and its latest sales
 * and purchases. The articles of the list it was opened from can be wheeled through.
 */
public class ArticlePage implements Page.WheelPage {

	/**
	 * Replaced when the page wheels or after an edit, so getTitle and getContent always work on
	 * the current article.
	 */
	private ArticleView articleView;
	/**
	 * The list the page was opened from; it is only read.
	 */
	private final List<Article> articles;

	public ArticlePage(ArticleView articleView, List<Article> articles) {
		this.articleView = articleView;
		this.articles = articles;
	}

	public ArticleView getArticleView() {
		return articleView;
	}

	@Override
	public String getTitle() {
		// The title shows the variant whose id equals articleId, or the first variant if none
		// matches.
		Article article = articleView.articles.stream().filter(a -> a.id.equals(articleView.articleId)).findFirst().orElse(articleView.articles.get(0));
		return Rendering.toString(Article.ArticleRef.of(article));
	}

	@Override
	public IContent getContent() {
		ArticleDetailView detail = Backend.execute(new ArticleDetailLoader(articleView));
		// The variants table shows the variants of the view, not whatever the detail loader
		// returned.
		detail.variants = articleView.articles;

		Form<ArticleDetailView> form = new Form<>(Form.READ_ONLY, 4);
		form.line(ArticleDetailView.$.article.number, ArticleDetailView.$.article.name, ArticleDetailView.$.article.variant, ArticleDetailView.$.article.price);
		// The empty string fills the fourth column so this line has as many columns as the one
		// above.
		form.line(ArticleDetailView.$.article.articleBase.articleUnit, ArticleDetailView.$.article.articleBase.vatType, ArticleDetailView.$.article.articleBase.vat, "");
		form.addTitle("Varianten");
		form.line(table(ArticleDetailView.$.variants, Article.$.number, Article.$.name, Article.$.variant, Article.$.price));
		form.addTitle("Lagerbestand");
		form.line(table(ArticleDetailView.$.stockQtyList, StockQty.$.article, StockQty.$.stock, StockQty.$.articleCharge, StockQty.$.qty));
		form.addTitle("Verkaufte Menge pro Monat");
		form.line(table(ArticleDetailView.$.monthlySales, ArticeDetailSaleMonthly.$.month, ArticeDetailSaleMonthly.$.qty));
		form.addTitle("Letzte Verkäufe");
		form.line(table(ArticleDetailView.$.sales, ArticeDetailOrder.$.date, ArticeDetailOrder.$.qty, ArticeDetailOrder.$.name, ArticeDetailOrder.$.firstName, ArticeDetailOrder.$.saleStatus));
		form.addTitle("Letzte Einkäufe");
		form.line(table(ArticleDetailView.$.purchases, ArticeDetailOrder.$.date, ArticeDetailOrder.$.qty, ArticeDetailOrder.$.name, ArticeDetailOrder.$.firstName, ArticeDetailOrder.$.purchaseStatus));
		form.setObject(detail);
		return form.getContent();
	}

	/**
	 * A read only table, the captions only above the first row.
	 */
	private static <T> TableFormElement<T> table(List<T> key, Object... columns) {
		// Every row form shows the same columns; the row object itself is not read here.
		TableFormElement.TableRowFormFactory<T> formFactory = (row, index, editable) -> {
			Form<T> rowForm = new Form<>(Form.READ_ONLY, columns.length);
			rowForm.setIgnoreCaption(index > 0);
			rowForm.line(columns);
			return rowForm;
		};
		return new TableFormElement<>(key, formFactory, Form.READ_ONLY);
	}

	@Override
	public List<Action> getActions() {
		return List.of(new ArticleEditor());
	}

	@Override
	public Integer getCurrentWheelIndex() {
		// Linear search for the current article; if it is not in the list the result is
		// articles.size(), e.g. 3 for a list of three.
		int index = 0;
		while (index < articles.size() && !articles.get(index).id.equals(articleView.articleId)) {
			index++;
		}
		return index;
	}

	@Override
	public Integer getMaxIndex() {
		return articles.size();
	}

	@Override
	public void wheel(int amount) {
		// At index 2 of three articles a wheel of +1 gives 3, which is out of range and ignored;
		// so is any negative index.
		int index = getCurrentWheelIndex() + amount;
		if (index >= 0 && index < articles.size()) {
			showArticle(articles.get(index).id);
		}
	}

	private void showArticle(Integer articleId) {
		// The first view returned by the loader becomes the page's view.
		articleView = Backend.execute(new ArticleLoader(articleId)).get(0);
		Frontend.show(this);
	}

	private class ArticleEditor extends Editor.SimpleEditor<ArticleView> {

		public ArticleEditor() {
			super("Bearbeiten");
		}

		@Override
		protected ArticleView createObject() {
			// Loads the view again instead of editing the one shown on the page.
			return Backend.execute(new ArticleLoader(articleView.articleId)).get(0);
		}

		@Override
		protected Form<ArticleView> createForm() {
			// The article base type decides whether the variant rows have a stock column.
			return new ArticleForm(articleView.articleBase.type);
		}

		@Override
		public int getWidth() {
			return 1300;
		}

		@Override
		protected ArticleView save(ArticleView editedArticleView) {
			return Backend.execute(new SaveArticleWithVariantsTransaction(editedArticleView));
		}

		@Override
		protected void finished(ArticleView result) {
			// The returned view is not used; the page reloads the article by its id and shows
			// itself again.
			showArticle(articleView.articleId);
		}
	}
}
