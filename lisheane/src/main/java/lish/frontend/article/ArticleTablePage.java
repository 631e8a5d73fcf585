/*
 * A table of active articles with a filter field above it; every change refreshes the table. load
 * queries the active articles ordered by number and adds a search criterion only when the text
 * isn't blank. The loaded list is kept so that opening a row hands it to ArticlePage, which can
 * then wheel through the same articles. The table action creates a new article and refreshes
 * afterwards.
 */
package lish.frontend.article;

import java.util.List;

import lish.backend.article.ArticleLoader;
import lish.frontend.order.ArticleFormElement.ArticleLookupFilter;
import lish.model.article.Article;
import lish.model.article.ArticleView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.StringUtils;

/**
 * The active articles; the text entered above the table narrows them (number, name, variant or
 * barcode).
 */
public class ArticleTablePage extends TablePage<Article> {

	private final ArticleLookupFilter filter = new ArticleLookupFilter();
	/**
	 * The rows last loaded; they become the wheel list of the opened article page.
	 */
	private List<Article> articles = List.of();

	@Override
	protected Object[] getColumns() {
		return new Object[] { Article.$.number, Article.$.name, Article.$.variant, Article.$.price };
	}

	@Override
	protected FormContent getOverview() {
		Form<ArticleLookupFilter> form = new Form<>(Form.EDITABLE, 1);
		form.line(ArticleLookupFilter.$.name);
		form.setChangeListener(f -> refresh());
		form.setObject(filter);
		return form.getContent();
	}

	@Override
	protected List<Article> load() {
		Criteria criteria = Article.$.active();
		if (!StringUtils.isBlank(filter.name)) {
			// The text is trimmed, so "  ab " searches for "ab".
			criteria = criteria.and(By.search(filter.name.trim()));
		}
		articles = Backend.find(Article.class, criteria.order(Article.$.number));
		return articles;
	}

	@Override
	public List<Action> getTableActions() {
		// The created view is not opened; the table is only reloaded.
		return List.of(new NewArticleMenu(articleView -> refresh()));
	}

	@Override
	public void action(Article article) {
		// The page is built from the first view the loader returns.
		List<ArticleView> articleViews = Backend.execute(new ArticleLoader(article.id));
		Frontend.show(new ArticlePage(articleViews.get(0), articles));
	}
}
