/*
 * Edits purchases in one of two modes: create, which makes a new purchase, or editing the order
 * the inherited editor has selected. Create mode comes from the constructor with an article or
 * from the no-argument one used by the purchase table; a given article goes into the first
 * position of the new purchase. Saving runs SaveOrderTransaction, and the status combo box lists
 * the purchase statuses sorted.
 */
package lish.frontend.purchase;

import java.util.ArrayList;
import java.util.List;

import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.OrderEditor;
import lish.frontend.order.OrderForm;
import lish.model.article.Article;
import lish.model.order.OrderStatus;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;

/**
 * Edits the selected purchase. Created with an article (or for the purchase table) it makes a new
 * purchase, the article in its first position.
 */
public class PurchaseEditor extends OrderEditor<Purchase, PurchasePosition> {

	private final Article article;
	private final boolean create;

	public PurchaseEditor(Article article) {
		// A non-null article means create mode; null means editing the selected order.
		this(article, article != null);
	}

	/**
	 * Editor for a new purchase.
	 */
	PurchaseEditor() {
		this(null, true);
	}

	private PurchaseEditor(Article article, boolean create) {
		super(Purchase.$, PurchasePosition.$);
		this.article = article;
		this.create = create;
	}

	@Override
	public boolean isEnabled() {
		// In create mode the action is enabled without a selected order.
		return create || super.isEnabled();
	}

	@Override
	public Object getSelectedOrder() {
		// In create mode no selected order is given.
		return create ? null : super.getSelectedOrder();
	}

	@Override
	protected Form<Purchase> createForm() {
		return new OrderForm<Purchase, PurchasePosition>(Purchase.$, true) {
			@Override
			protected Object createStatusElement() {
				List<OrderStatus> statuses = new ArrayList<>(OrderStatus.MAP_PURCHASE_STATUS.values());
				// sort(null) uses the natural order of the enum, that is the order of declaration.
				statuses.sort(null);
				return new ComboBoxFormElement<>(Purchase.$.getOrderStatus(), statuses, ComboBoxFormElement.NO_NULL_STRING);
			}
		};
	}

	@Override
	protected void initializeObject(Purchase purchase, boolean isNew) {
		super.initializeObject(purchase, isNew);
		// The article is set only when the new purchase holds exactly one position after the
		// inherited initialization.
		if (isNew && article != null && purchase.positions.size() == 1) {
			purchase.positions.get(0).setArticle(article, null);
		}
	}

	@Override
	protected Purchase save(Purchase purchase) {
		return Backend.execute(new SaveOrderTransaction<Purchase, PurchasePosition>(purchase));
	}
}
