/*
 * Creates a new article in two steps. This editor only offers the article types as radio buttons.
 * save returns the model unchanged without calling the backend. finished then starts
 * ArticleCreator for the chosen type and passes on the callback for the created view.
 */
package lish.frontend.article;

import java.util.function.Consumer;

import lish.model.article.ArticleBase;
import lish.model.article.ArticleView;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Asks whether an article or a service is to be created, then opens the ArticleCreator for it.
 */
public class NewArticleMenu extends Editor.NewObjectEditor<NewArticleMenu.NewArticleEditModel> {

	/**
	 * Called with the created article view; the table page uses it to refresh.
	 */
	private final Consumer<ArticleView> articleCreated;

	public NewArticleMenu(Consumer<ArticleView> articleCreated) {
		super("Neuer Artikel");
		this.articleCreated = articleCreated;
	}

	@Override
	protected Form<NewArticleEditModel> createForm() {
		Form<NewArticleEditModel> form = new Form<>();
		form.line(new RadioButtonsFormElement(NewArticleEditModel.$.articleType));
		return form;
	}

	@Override
	protected NewArticleEditModel save(NewArticleEditModel editModel) {
		// Nothing is stored here; the actual creation happens in finished.
		return editModel;
	}

	@Override
	protected void finished(NewArticleEditModel editModel) {
		new ArticleCreator(editModel.articleType).run(articleCreated);
	}

	public static class NewArticleEditModel {
		public static final NewArticleEditModel $ = Keys.of(NewArticleEditModel.class);

		/**
		 * Starts as article, so the required choice is filled even if the user changes nothing.
		 */
		@NotEmpty
		public ArticleBase.ArticleType articleType = ArticleBase.ArticleType.article;
	}
}
