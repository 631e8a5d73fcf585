package lish.frontend.sale;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.order.OrderEditor;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.sale.Sale;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Visible;

/**
 * Asks for the kind of the new sale, then opens the creator for it: the direct sale creator for a
 * direct sale, the sale creator for the others.
 */
public class NewSaleMenu extends Editor.SimpleEditor<NewSaleMenu.NewSaleEditModel> {

	@Override
	protected NewSaleEditModel createObject() {
		return new NewSaleEditModel();
	}

	@Override
	protected Form<NewSaleEditModel> createForm() {
		Form<NewSaleEditModel> form = new Form<>();
		form.line(NewSaleEditModel.$.newSaleType);
		form.line(NewSaleEditModel.$.invoice);
		form.line(NewSaleEditModel.$.prepayment);
		return form;
	}

	@Override
	protected NewSaleEditModel save(NewSaleEditModel newSaleEditModel) {
		// Nothing is stored here; the model only feeds the creator that is opened in finished.
		return newSaleEditModel;
	}

	@Override
	protected void finished(NewSaleEditModel newSaleEditModel) {
		super.finished(newSaleEditModel);
		// The creator opens only when an article is available.
		if (OrderEditor.assertArticleAvailable()) {
			(newSaleEditModel.isDirect() ? new DirectSaleCreator(newSaleEditModel) : new SaleCreator(newSaleEditModel)).run();
		}
	}

	/**
	 * What the creators of a sale start with.
	 */
	public static class NewSaleEditModel {
		public static final NewSaleEditModel $ = Keys.of(NewSaleEditModel.class);

		/**
		 * Delivery is preselected, and the type may not be left empty.
		 */
		@NotEmpty
		public Sale.SaleType newSaleType = Sale.SaleType.delivery;

		/**
		 * The sale is delivered at once; it is created closed.
		 */
		public Boolean deliveryClosed = Boolean.FALSE;

		/**
		 * A direct sale is invoiced instead of paid at once.
		 */
		@Visible("isDirect")
		public Boolean invoice = Boolean.FALSE;

		/**
		 * Prepayment is offered only for sales that are not direct, and the invoice choice only
		 * for direct ones. The sale creator unboxes both, so neither may be null.
		 */
		@Visible("!isDirect")
		public Boolean prepayment = Boolean.FALSE;

		/**
		 * Customer and positions are not in the form; the creators accept them as null.
		 */
		public Person customer;

		public List<NewSalePosition> positions;

		public boolean isDirect() {
			return newSaleType == Sale.SaleType.direct;
		}
	}

	public static record NewSalePosition(Position.PositionArticle article, BigDecimal qty) {
	}
}
