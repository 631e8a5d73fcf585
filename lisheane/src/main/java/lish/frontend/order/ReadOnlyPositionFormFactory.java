/*
 * Builds one read-only form per position and picks the layout by position type. Article parts get
 * no form, articles get a wide row plus a reduction line when a reduction is set, returned
 * articles get a short row marked "Retour", and every other type is filled by the inherited
 * fillNonArticleRow. ArticleRow collects the cells of a row, which toArray then hands to the form
 * as one line.
 */
package lish.frontend.order;

import java.math.BigDecimal;

import lish.frontend.util.LisheaneForm;
import lish.model.order.Order;
import lish.model.order.Position;
import lish.model.order.Position.PositionType;
import lish.model.order.Position.ReductionType;
import lish.model.sale.Sale;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ActionFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.frontend.page.Routing;
import org.minimalj.model.Keys;
import org.minimalj.util.resources.Resources;

/**
 * Rows of the positions of an order that is only shown. Article numbers can be links to the page
 * of the article. For a stored sale the delivered and invoiced quantities are shown too.
 */
public class ReadOnlyPositionFormFactory<ORDER extends Order<ORDER, P>, P extends Position<P, ORDER>> extends PositionFormFactory<ORDER, P> {

	private final boolean createLinks;

	public ReadOnlyPositionFormFactory(OrderForm<ORDER, P> orderForm, P p, boolean isDirect, boolean createLinks) {
		super(orderForm, p, isDirect);
		this.createLinks = createLinks;
	}

	@Override
	public Form<P> create(P p, int index, boolean editable) {
		// Article parts give no form at all, so they have no row of their own.
		if (p.type == PositionType.articlePart) {
			return null;
		}
		Form<P> form = createForm(false);
		ORDER order = p.getOrder();
		// The position number is shown without actions: not editable and with a null action group.
		Object posFormElement = new PositionFormElement<>($.getPosition(), false, null);
		if (p.type == PositionType.article) {
			// Whether the column captions are shown is left to the inherited ignoreCaption for
			// this position and index.
			form.setIgnoreCaption(ignoreCaption(p, index));
			ArticleRow formElements = new ArticleRow(posFormElement, createArticleLinkFormElement(p), new TextFormElement($.text));
			if (order.hasVariations()) {
				formElements.addVariation(order);
			}
			// Only for a sale that has an id, that is a stored one, are the delivered and invoiced
			// quantities added between the article text and the unit.
			if (order instanceof Sale sale && sale.id != null) {
				formElements.add(new TextFormElement($.qtyDelivered), 1);
				formElements.add(new TextFormElement($.qtyInvoiced), 1);
			}
			formElements.add(new TextFormElement($.getQtyUnit()), 2);
			// An empty string entry fills a cell of the row.
			formElements.add("", 1);
			formElements.add(createVatFormElement(order, p), LisheaneForm.moneyRight($.getDisplayPrice()), LisheaneForm.moneyRight($.getDisplayValue()));
			form.line(formElements.toArray());
			addReductionLine(form, p);
		} else if (p.type == PositionType.articleReturned) {
			form.setIgnoreCaption(true);
			// A returned article shows no position or article number; its captions are always
			// hidden.
			ArticleRow formElements = new ArticleRow("", "", "Retour");
			formElements.add($.getQtyUnit(), 2);
			formElements.add("", 1);
			formElements.add("", "", new LisheaneForm.ReadOnlyBigDecimalTextFormElement($.getDisplayValue()));
			form.line(formElements.toArray());
		} else {
			fillNonArticleRow(form, posFormElement, p, index, false);
		}
		return form;
	}

	/**
	 * A link is made only when links were asked for and the article is stored (has an id);
	 * otherwise the article number is plain text. The caption of the link is the name of the
	 * article number property.
	 */
	private Object createArticleLinkFormElement(P p) {
		if (createLinks && p.article != null && p.article.id != null) {
			String caption = Resources.getPropertyName(Keys.getProperty($.article.number));
			return new ActionFormElement(new ShowArticleAction(p.article), caption, true);
		} else {
			return new TextFormElement($.article.number);
		}
	}

	private void addReductionLine(Form<P> form, P p) {
		if (p.reductionType != null) {
			// A percent reduction shows the derived getReductionPercent, any other reduction type
			// the absolute reduction field.
			BigDecimal key = p.reductionType == ReductionType.reductionPercent ? $.getReductionPercent() : $.reduction;
			form.setIgnoreCaption(true);
			// The eight empty strings push the reduction text, amount and value into the columns
			// at the right of the row.
			form.line(new Object[] {
					"", "", "", "", "", "", "", "",
					$.reductionText,
					$.reductionText,
					new LisheaneForm.ReadOnlyBigDecimalTextFormElement(key),
					LisheaneForm.moneyRight($.getReductionValue())
			});
		}
	}

	private static class ShowArticleAction extends Action {
		private final Position.PositionArticle article;

		public ShowArticleAction(Position.PositionArticle article) {
			super(article.number);
			this.article = article;
		}

		@Override
		public void run() {
			// The route is built from the article id, so an article with id 42 opens "article/42".
			Frontend.show(Routing.createPageSafe("article/" + article.id));
		}
	}
}
