/*
 * Lookup element for article references, also offering a standalone filter dialog. `search` is the
 * single query used both for suggestions and for resolving typed text, where the first result
 * becomes the value. Input shorter than two characters lists all active articles only when at most
 * 100 exist, and otherwise returns nothing. Text containing " - " after its first character is
 * matched by the exact number before it. Any other text runs a search query over active articles,
 * capped at 100 and ordered by number. The field displays only the article number.
 * `ArticleLookupDialog` builds a dialog with a name, group, category and brand filter over a
 * table, plus a cancel action.
 */
package lish.frontend.order;

import java.util.Collections;
import java.util.List;

import lish.model.article.Article;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleGroup;
import lish.model.article.SalesCategory;
import lish.model.stock.ArticleCharge;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractLookupFormElement;
import org.minimalj.frontend.form.element.LookupFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.resources.Resources;

public class ArticleFormElement<A extends Article.ArticleRef> extends LookupFormElement.LookupSearchFormElement<A> implements AbstractLookupFormElement.LookupParser {
    /**
     * The query target class, so results are of the same reference type as the key.
     */
    private final Class<A> clazz;

	public ArticleFormElement(A key) {
		super(key, new Object[] {
				Article.ArticleRef.$.number,
				Article.ArticleRef.$.name,
				Article.ArticleRef.$.variant,
				Article.ArticleRef.$.barcode
		});
        // Taken from the key's runtime class, which fixes what `search` returns.
        clazz = (Class<A>) key.getClass();
	}

	@Override
	public Object parse(String text) {
		List<A> articleList = search(text);
		if (!articleList.isEmpty()) {
			// The first match in number order becomes the value; later matches are dropped.
			return articleList.get(0);
	    } else {
			return null;
		}
	}

	@Override
	public String getCaption() {
		return Resources.getString("Article.number");
	}

	@Override
	protected Frontend.Search<String> getSuggestionSearch() {
		// Suggestions are the rendered forms of the matches, with duplicate texts removed.
		return text -> search(text).stream().map(Article.ArticleRef::render).map(CharSequence::toString).distinct().toList();
	}

	@Override
	protected String render(Article.ArticleRef article) {
		// Only the number is shown; a null article or a null number renders as null.
		CharSequence s = article != null ? article.number : null;
		return s != null ? s.toString() : null;
	}
	
	@Override
	public void inputChanged(Frontend.IComponent source) {
		super.inputChanged(source);
		A article = getValue();
		// After a value resolves, the typed text is replaced by its number. For example, typing a
		// name leaves the field showing the matched article's number.
		if (article != null) {
			((Frontend.Input<String>)source).setValue(article.number);
		}
	}

	public List<A> search(String text) {
		// Short input costs a count query before deciding whether to list everything.
		if (text == null || text.length() < 2) {
			if (Backend.count(Article.class, By.field(Article.$.active, true)) <= 100) {
				return Backend.find(clazz, By.field(Article.$.active, true).order(Article.$.number));
			} else {
				return Collections.emptyList();
			}
		}
		
		int index = text.indexOf(" - ");
		Criteria criteria;
		// The check requires `index > 0`, so text beginning with " - " falls through to the search
		// query. For example, "A100 - Screw" is matched by the exact number "A100".
		if (index > 0) {
			String nr = text.substring(0, index);
			criteria = By.field(Article.$.number, nr);
		} else {
			criteria = By.search(text);
		}
		// Inactive articles are excluded and at most 100 results are returned.
		return Backend.find(clazz, criteria
				.and(By.field(Article.$.active, true))
				.limit(100).order(Article.$.number));
	}

	/**
	 * Filter model for the dialog form; `$` provides the keys used in its form lines.
	 */
	public static class ArticleLookupFilter {
		public static final ArticleLookupFilter $ = Keys.of(ArticleLookupFilter.class);

		@Size(255)
		public String name;

		public ArticleGroup articleGroup;

		public SalesCategory salesCategory;

		public ArticleBrand articleBrand;
	}

	public static class ArticleLookupDialog implements Page.Dialog {

		@Override
		public Frontend.IContent getContent() {
			Frontend.ITable<ArticleCharge> table = Frontend.getInstance().createTable(new Object[]{
					Article.$.name
			}, false, new Frontend.TableActionListener<ArticleCharge>() {

			});
			// Three columns, each 50 wide.
			Form<ArticleLookupFilter> form = new Form<>(true, 3, 50);
			form.line(ArticleLookupFilter.$.name, ArticleLookupFilter.$.name, "");
			form.line(ArticleLookupFilter.$.articleGroup, ArticleLookupFilter.$.salesCategory, ArticleLookupFilter.$.articleBrand);
			form.setChangeListener(source -> {
			});
			ArticleLookupFilter filter = new ArticleLookupFilter();
			form.setObject(filter);
			Action action = new Action("Suchen") {
				@Override
				public void run() {
				}
			};
			return Frontend.getInstance().createFilteredTable(form.getContent(), table, action, null);
		}

		@Override
		public List<Action> getActions() {
			return List.of(getCancelAction());
		}

		@Override
		public Action getSaveAction() {
			// The dialog has no save action; `getActions` offers only cancel.
			return null;
		}

		@Override
		public Action getCancelAction() {
			return new CancelAction();
		}

		private class CancelAction extends Action {
			@Override
			public void run() {
				// Closes this dialog instance itself.
				Frontend.closeDialog(ArticleLookupDialog.this);
			}
		}
	}

}
