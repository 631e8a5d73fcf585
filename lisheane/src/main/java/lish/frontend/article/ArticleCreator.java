/*
 * Guides the user through creating an article, optionally copying values from a prototype article,
 * and then offers a follow-up step. createObject builds an ArticleView holding one new article
 * with default unit and VAT. save persists the view and its variants in one backend transaction.
 * After that, finished starts a small wizard whose choice opens another article creator, a
 * delivery or direct sale, or a purchase for the saved article. The finished listener passed in is
 * stored so a chained creator can report back to the same caller.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.backend.common.NextNumberTransaction;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.DirectSaleCreator;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.SaleCreator;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.article.ArticleView;
import lish.model.common.Numbering;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;

public class ArticleCreator extends Editor.SimpleEditor<ArticleView> {

	/**
	 * Fixed per creator. The prototype constructor always uses the plain article type.
	 */
	private final ArticleBase.ArticleType articleType;
	private final Article prototype;
	private Consumer<ArticleView> finishedListener;

	public ArticleCreator(ArticleBase.ArticleType articleType) {
		this.articleType = articleType;
		this.prototype = null;
	}

	public ArticleCreator(Article prototype) {
		this.prototype = prototype;
		this.articleType = ArticleBase.ArticleType.article;
	}
	
	@Override
	protected ArticleView createObject() {
		ArticleView articleView = new ArticleView();
		articleView.articleBase = new ArticleBase();

		articleView.articleBase.type = articleType;
		articleView.articleBase.articleUnit = ArticleUnit.piece();
		articleView.articleBase.vatType = Settings.get().defaultVatType;
		articleView.articleBase.vat = Settings.get().defaultVat;

		Article article = new Article();
		// Takes the current value of the shared counter and lowers it, so each unsaved article
		// gets a different temporary id before the backend assigns a real one.
		article.id = Article.NEXT_TEMP_ID.getAndDecrement();
		article.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.article));
		article.articleBase = articleView.articleBase;
		articleView.articles.add(article);
		
		if (prototype != null) {
			// With a prototype, its number replaces the one just drawn from the numbering
			// transaction, and its name, price and variant are copied as well.
			article.number = prototype.number;
			article.name = prototype.name;
			article.price = prototype.price;
			article.variant = prototype.variant;
		}
		
		article.stockQty = new Article.ArticleStockQty();
		// The stock quantity unit is stored as the rendered text of the article unit, here the
		// unit for pieces.
		article.stockQty.unit = Rendering.toString(articleView.articleBase.articleUnit);
		return articleView;
	}

	@Override
	protected Form<ArticleView> createForm() {
		return new ArticleForm(articleType);
	}

	@Override
	public int getWidth() {
		return 1300;
	}

	@Override
	public void setFinishedListener(Consumer<ArticleView> finishedListener) {
		super.setFinishedListener(finishedListener);
		// Kept in this class as well because the post wizard passes the same listener to a chained
		// ArticleCreator.
		this.finishedListener = finishedListener;
	}
	
	@Override
	protected ArticleView save(ArticleView articleView) {
		return Backend.execute(new SaveArticleWithVariantsTransaction(articleView));
	}

	@Override
	protected void finished(ArticleView result) {
		super.finished(result);
		// The post wizard starts only after the superclass has handled the saved result, so it
		// receives the persisted view.
		new ArticleCreatorPostWizard(result).run();
	}

	/**
	 * An inner, non-static class, so that finished can reach ArticleCreator.this.finishedListener.
	 */
	public class ArticleCreatorPostWizard extends Editor.NewObjectEditor<ArticleCreatorPostWizardEditModel> {
		
		private final ArticleView articleView;

		public ArticleCreatorPostWizard(ArticleView articleView) {
			this.articleView = articleView;
		}

		@Override
		protected Form<ArticleCreatorPostWizardEditModel> createForm() {
			Form<ArticleCreatorPostWizardEditModel> form = new Form<>(true);

			// Counts active persons flagged as suppliers. With none, the radio buttons leave out
			// purchase.
			long supplierCount = Backend.count(Person.class, 
					Person.$.active().and(By.field(Person.$.isSupplier, true)));
			if (supplierCount > 0) {
				form.line(new RadioButtonsFormElement(ArticleCreatorPostWizardEditModel.$.articleCreatorPostAction));
			} else {
				form.line(new RadioButtonsFormElement(ArticleCreatorPostWizardEditModel.$.articleCreatorPostAction, ArticleCreatorPostWizardEditModel.ArticleCreatorPostAction.ALL_EXCEPT_PURCHASE));
			}
			return form;
		}

		@Override
		public int getWidth() {
			return 550;
		}

		@Override
		protected ArticleCreatorPostWizardEditModel save(ArticleCreatorPostWizardEditModel result) {
			// Nothing is stored here, because the chosen action is only used in finished.
			return result;
		}

		@Override
		protected void finished(ArticleCreatorPostWizardEditModel result) {
			// Re-reads the saved article by the id set on the view during saving, so the follow-up
			// works on the stored state.
			Article article = Backend.read(Article.class, this.articleView.articleId);
			switch (result.articleCreatorPostAction) {
			case article:
				// Opens a fresh creator for the same article type and hands it the original
				// listener, so repeated creations report to one caller.
				new ArticleCreator(article.articleBase.type).run(ArticleCreator.this.finishedListener);
				break;
			case deliverySale: {
				NewSaleMenu.NewSaleEditModel newSaleEditModel = new NewSaleMenu.NewSaleEditModel();
				// Both sale options start with a single position of this article with quantity 1.
				newSaleEditModel.positions = List.of(new NewSaleMenu.NewSalePosition(new Position.PositionArticle(article), BigDecimal.ONE));
				newSaleEditModel.newSaleType = Sale.SaleType.delivery;
				new SaleCreator(newSaleEditModel).run();
				break;
			}
			case directSale: {
				NewSaleMenu.NewSaleEditModel newSaleEditModel = new NewSaleMenu.NewSaleEditModel();
				newSaleEditModel.positions = List.of(new NewSaleMenu.NewSalePosition(new Position.PositionArticle(article), BigDecimal.ONE));
				newSaleEditModel.newSaleType = Sale.SaleType.direct;
				new DirectSaleCreator(newSaleEditModel).run();
				break;
			}
			case purchase:
				new PurchaseEditor(article).run();
				break;
			// Choosing none, which is also the default, closes the wizard without any further
			// step.
			default:
				break;
			}
		}
	}

	public static class ArticleCreatorPostWizardEditModel {
		public static final ArticleCreatorPostWizardEditModel $ = Keys.of(ArticleCreatorPostWizardEditModel.class);

		/**
		 * Starts as none, so confirming the wizard without a choice does nothing.
		 */
		public ArticleCreatorPostAction articleCreatorPostAction = ArticleCreatorPostAction.none;

		public enum ArticleCreatorPostAction {
			none,
			article,
			directSale,
			deliverySale,
			purchase;

			/**
			 * Used when no active supplier exists. It holds every constant except purchase,
			 * keeping the declaration order.
			 */
			public static final ArticleCreatorPostAction[] ALL_EXCEPT_PURCHASE = new ArticleCreatorPostAction[] {
					none,
					article,
					directSale,
					deliverySale
			};
		}

	}
}
