/*
 * Editor for entering a purchase that is closed immediately and booked into an intake stock,
 * optionally preset with one article. The intake stock list is loaded lazily once and then shared
 * by initializeObject, which preselects a sole stock, and by DirectPurchaseForm, which offers the
 * stocks in a combo box. Saving hands the purchase to a backend transaction. The nested
 * transaction records each position's chosen stock before saving and creates one purchase stock
 * transaction per position afterwards. The position row factory builds per-row forms with an
 * article, variant, quantity and serial-number layout.
 */
package lish.frontend.purchase;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lish.LisheaneAuthentication;
import lish.backend.article.MaxVariantLengthLoader;
import lish.backend.order.SaveOrderTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.order.AddPositionEditor;
import lish.frontend.order.GroupPositionEditor;
import lish.frontend.order.MovePositionEditor;
import lish.frontend.order.OrderEditor;
import lish.frontend.order.OrderForm;
import lish.frontend.order.PersonFormElement;
import lish.frontend.order.PositionFormElement;
import lish.frontend.order.PositionFormFactory;
import lish.frontend.stock.ProcessDeliveryEditor;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.model.article.Article;
import lish.model.order.Position;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.StockQtySelection;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.CodeFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.validation.ValidationMessage;

public class DirectPurchaseCreator extends OrderEditor<Purchase, PurchasePosition> {
	private final Article article;
	/**
	 * Cached per editor instance, and null until getIntakeStocks first runs.
	 */
	private List<Stock.StockRef> intakeStocks;
	
	public DirectPurchaseCreator(Article article) {
		super(Purchase.$, PurchasePosition.$);
		this.article = article;
	}

	public DirectPurchaseCreator() {
		this(null);
	}
	
	@Override
    public boolean isEnabled() {
    	return true;
    }
	
	@Override
	protected Form<Purchase> createForm() {
		return new DirectPurchaseForm();
	}
	
	/**
	 * Loads the active stocks of type stock or intake on first use only. Later calls return the
	 * same list, so stocks activated after that are not seen by this editor.
	 */
	private List<Stock.StockRef> getIntakeStocks() {
		if (this.intakeStocks == null) {
			this.intakeStocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake);
		}
		return this.intakeStocks;
	}
	
	@Override
	protected void initializeObject(Purchase purchase, boolean showAll) {
		// Only the full initialization is supported, so callers must pass showAll = true or get an
		// IllegalStateException.
		if (!showAll) throw new IllegalStateException();
		super.initializeObject(purchase, showAll);
		// Direct purchases start with status closed rather than going through the open states.
		purchase.status = Purchase.PurchaseStatus.closed;
		// The article is preset only when initialization left exactly one position, so a purchase
		// with several initial positions is left untouched.
		if (this.article != null && purchase.positions.size() == 1) {
			purchase.positions.get(0).setArticle(this.article, null);
		}
		List<Stock.StockRef> intakeStocks = getIntakeStocks();
		// With exactly one intake stock there is nothing to choose, so it is preselected. With
		// zero or several stocks, toStock stays unset.
		if (intakeStocks.size() == 1) {
			purchase.toStock = intakeStocks.get(0);
		}
	}

	@Override
	protected Purchase save(Purchase purchase) {
		return Backend.execute(new lish.backend.order.DirectPurchaseTransaction(purchase, false));
	}
	
	/**
	 * Saves a purchase and then books its positions into stock. The stock for each position is
	 * taken before saving and matched back by index.
	 */
	public static class DirectPurchaseTransaction extends SaveOrderTransaction<Purchase, PurchasePosition> {

		private static final long serialVersionUID = 1L;

		private final List<Stock.StockRef> stockForPosition;
		
		public DirectPurchaseTransaction(Purchase purchase) {
			super(purchase);
			// Captures, by position index, the stock selected in each position's
			// stockQtySelection, or null where there is none. This relies on the saved purchase
			// keeping the same position order and count.
			this.stockForPosition = purchase.positions.stream().map(p -> p.stockQtySelection != null ? p.stockQtySelection.selectedValue.stock : null).toList();
		}
		
		@Override
		protected void preProcess(Purchase purchase) {
			super.preProcess(purchase);
		}
		
		@Override
		protected Purchase postProcess(Purchase purchase, Object id) {
			// The purchase returned by super.postProcess is used, so the stock transactions
			// reference the persisted positions.
			purchase = super.postProcess(purchase, id);
			createStockTrxs(purchase, stockForPosition);
			return purchase;
		}
		
		/**
		 * Example: positions [A qty 5, text row] with stocks [S1, null] yield one purchase
		 * transaction moving 5 of A into S1. The text row is skipped because it has no stock.
		 */
		private void createStockTrxs(Purchase purchase, List<Stock.StockRef> stockForPosition) {
			for (int i = 0; i < purchase.positions.size(); i++) {
				PurchasePosition position = purchase.positions.get(i);
	    		Stock.StockRef stock = stockForPosition.get(i);
	    		if (stock != null) {
	        		StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
	        		stockTrxTransaction.type = StockTrxType.purchase;
	        		stockTrxTransaction.toArticle = position.article;
	        		stockTrxTransaction.toQty = position.qty;
	        		stockTrxTransaction.toStock = stock;
	        		// A position with a specific id books into an article charge with that id, not
	        		// into the plain article stock.
	        		if (position.specificId != null) {
	        			stockTrxTransaction.articleCharge = new ArticleCharge();
	        			stockTrxTransaction.articleCharge.id = position.specificId;
	        		}
	        		stockTrxTransaction.purchasePosition = position;
	        		stockTrxTransaction.execute();
	    		}
			}
		}
	}
	
	/**
	 * Purchase form without a subject group. The header line holds person, reference, department,
	 * date and a read-only status. A second line holds the target stock and the note.
	 */
	private class DirectPurchaseForm extends OrderForm<Purchase, PurchasePosition> {

		public DirectPurchaseForm() {
			super(Purchase.$, true);
		}
		
		@Override
		protected void buildGroupSubject() {
			// don't add subject
		}

		@Override
		public void buildGroupBaseEditable() {
	        FormElementList b = new FormElementList();

			// Person selection calls personChanged, and whether the field is required depends on
			// isDirect().
			personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), person -> {
				personChanged(person);
			});
			b.add(Form.notEmpty(personFormElement, !isDirect()), 4);

	        // Picking a person copies that person's e-mail into the order, or clears it when the
	        // person is removed.
	        addDependency($.getPerson(), (person, order) -> person != null ? person.getEmail() : null, $.email);
	        // On a person change, the person is set on the order and each article position is
	        // repriced for its quantity and this order. Returning the positions makes the
	        // positions table refresh.
	        addDependency($.getPerson(), (person, order) -> {
				if (person != null) {
					order.setPerson(person);
					order.positions.forEach(p -> {
						if (p.article != null) {
							p.price = p.article.getPrice(p.qty, order);
						}
					});
				}
				return order.positions;
			}, $.positions);

			b.add($.yourReference, 2);
			// Empty strings are spacer cells that keep the following elements in their columns.
			b.add("", 2);
			// The department chooser appears only when the user has more than one department.
			// Otherwise a spacer keeps the layout.
			if (LisheaneAuthentication.getDepartments().size() > 1) {
				b.add(new CodeFormElement($.department, ComboBoxFormElement.NO_NULL_STRING));
			} else {
	        	b.add("");
			}
			b.add("");
			b.add($.date);
			b.add(createStatusElement());
			line(b.toArray());

			b = new FormElementList();
			List<Stock.StockRef> intakeStocks = DirectPurchaseCreator.this.getIntakeStocks();
			// With a single intake stock the combo gets NO_NULL_STRING and so offers no empty
			// choice, which matches the preselection in initializeObject. Otherwise an empty entry
			// stands for no stock.
			ComboBoxFormElement<Stock.StockRef> stockFormElement = new ComboBoxFormElement<>($.toStock, intakeStocks, intakeStocks.size() == 1 ? ComboBoxFormElement.NO_NULL_STRING : "");
			b.add(stockFormElement, "", $.note);
			line(b.toArray());			
		}
		
		@Override
		protected final Object createStatusElement() {
			// The status is shown read-only through the derived order status, not through the
			// status field itself.
			return Form.readonly($.getOrderStatus());
		}
		
		@Override
		public boolean indicate(List<ValidationMessage> validationMessages) {
			// Messages keyed to the status property are re-keyed to the order status element,
			// because only that element is on the form and can display them. Other messages pass
			// through unchanged.
			validationMessages = validationMessages.stream().map(m -> {
				if (m.getKey() == Keys.getProperty($.status)) {
					return new ValidationMessage($.getOrderStatus(), m.getFormattedText());
				} else {
					return m;
				}
			}).toList();

			return super.indicate(validationMessages);
		}
	}
	
	/**
	 * Builds one form per position row. The number of variant columns is fixed once from the
	 * longest variant in the backend.
	 */
	private class DirectPurchasePositionFormFactory implements TableFormElement.TableRowFormFactory<PurchasePosition> {
	    protected final DirectPurchaseForm orderForm;
	    private final int variantColumns;
	    private final List<Action> actions;

		private final PurchasePosition $ = PurchasePosition.$;
	    
		public DirectPurchasePositionFormFactory(DirectPurchaseForm orderForm, List<Action> footerActions) {
			this.orderForm = orderForm;
			Integer maxVariationLength = Backend.execute(new MaxVariantLengthLoader());
			// The width comes from the maximum variant length: 0 hides the variant column, 7 gives
			// 2 columns, and 12 gives 4 columns.
			if (maxVariationLength == 0) {
				variantColumns = 0;
			} else if (maxVariationLength < 10) {
				variantColumns = 2;
			} else {
				variantColumns = 4;
			}
			this.actions = footerActions;
		} 
		
		@Override
		public Form<PurchasePosition> create(PurchasePosition rowPosition, int row, boolean editable) {
			Form<PurchasePosition> form = createForm(editable);
			Purchase order = rowPosition.getOrder();
			Object posFormElement;
			// With an order form, the position cell gets a menu of row actions. Without one, the
			// position is only shown as single-line text.
			if (orderForm != null) {
				ActionGroup positionMenuActions = new ActionGroup("");
				// Delete and move are offered only when the order has more than one position, so
				// the last remaining position can be neither removed nor moved.
				if (order.positions.size() > 1) {
					positionMenuActions.add(new DeletePositionAction(rowPosition));
				}
				if (order.positions.size() > 1) {
					positionMenuActions.add(new MovePositionEditor(orderForm, order, rowPosition));
				}
				// Grouping is offered only for rows that are not already groups, while adding a
				// position is always offered.
				if (!rowPosition.group()) {
					positionMenuActions.add(new GroupPositionEditor(orderForm, order, rowPosition));
				}
				positionMenuActions.add(new AddPositionEditor(orderForm, order, rowPosition));
				posFormElement = new PositionFormElement($.getPosition(), true, positionMenuActions);
			} else {
				posFormElement = new StringFormElement($.getPositionText(), StringFormElement.SINGLE_LINE);
			}

			if (rowPosition.type == Position.PositionType.article) {
				form.setIgnoreCaption(PositionFormFactory.ignoreCaption(rowPosition, row));
			
				Object articleFormElement = createArticleFormElement(rowPosition);
				Object textFormElement = createTextFormElement();
				Object qtyFormElement = createQtyFormElement(form, rowPosition);

				PositionFormFactory.ArticleRow formElements = new PositionFormFactory.ArticleRow(posFormElement, articleFormElement, textFormElement);
				// The variant element is added only when there are variant columns to hold it.
				if (variantColumns > 0) {
					Object variationFormElement = createVariationFormElement(rowPosition);
					formElements.add(variationFormElement, variantColumns);
					form.addDependency($.getSelectionVariation(), $.article);
				}
				formElements.add(qtyFormElement, 2);
				formElements.add($.stockSelection, 4);
				form.line(formElements.toArray());
	
				// Choosing an article fills the number and the text. With no article, the text
				// keeps the position's existing text.
				form.addDependency($.article, (Position.PositionArticle article, PurchasePosition p) -> article != null ? article.number : null, $.number);
				form.addDependency($.article, (Position.PositionArticle a, PurchasePosition p) -> a != null ? a.name : p.text, $.text);
				// Available quantity is fetched from the backend only for real articles, and it is
				// null otherwise.
				form.addDependency($.article, (Position.PositionArticle a, PurchasePosition p) -> {
							if (a != null && a.articleBase.isArticle()) {
								return Backend.execute(new StockAvailableTransaction(a, order));
							} else {
								return null;
							}
						}, $.availableQty);
				form.addDependency($.getSelectionVariation(), $.article);
								
				// A stock quantity selection is derived from the article only when the order
				// requires stock quantities.
				if (order.isStockQtyRequired()) {
					form.addDependency($.article, (Position.PositionArticle a, PurchasePosition p) -> {
						if (a != null && a.articleBase.isArticle()) {
							return StockQtySelection.of(a, null, null);
						} else {
							return null;
						}
					} , $.stockQtySelection);
				}

				addAdditionalLines(form, rowPosition);
			} else {
				fillNonArticleRow(form, posFormElement, rowPosition, row, editable);
			}
			
			return form;
		}
		
		/**
		 * Each row form uses the same fixed LisheaneForm sizing, with 24 and 20 as its two size
		 * arguments.
		 */
		public static Form<PurchasePosition> createForm(boolean editable) {
			return new LisheaneForm<>(editable, 24, 20);
		}
		
		protected void fillNonArticleRow(Form<PurchasePosition> form, Object posFormElement, PurchasePosition rowPosition, int row, boolean editable) {
			// Repeating the same text element in five cells makes it span them, and the empty
			// strings pad the remaining columns. Group rows also show the display value in the
			// last cell when read-only. Other row types add no line at all.
			if (rowPosition.type == Position.PositionType.text) {
				form.setIgnoreCaption(PositionFormFactory.ignoreCaption(rowPosition, row));
				FormElement<? extends Object> text = editable ? new StringFormElement($.text, StringFormElement.SINGLE_LINE) : new TextFormElement($.text);
				form.line(posFormElement, text, text, text, text, text, "", "", "", "", "", "");
			} else if (rowPosition.type == Position.PositionType.group) {
				FormElement<? extends Object> text = editable ? new StringFormElement($.getGroupText(), StringFormElement.SINGLE_LINE) : new TextFormElement($.getGroupText());
				Serializable value = editable ? "" : $.getDisplayValue();
				form.line(posFormElement, text, text, text, text, text, "", "", "", "", "", value);
			}
		}
		
		protected Object createArticleFormElement(PurchasePosition rowPosition) {
			// The article can be changed only on positions not yet saved (id null). Saved
			// positions show just the article number.
			boolean articleEditable = rowPosition.id == null;
			return articleEditable ? new PositionFormFactory.PositionArticleFormElement($.article) : new TextFormElement($.article.number);
		}
		
		protected FormElement<?> createTextFormElement() {
			StringFormElement textFormElement = new StringFormElement($.text, 2);
			LisheaneFrontend.setCssClass(textFormElement.getComponent(), "smallTextarea");
			return textFormElement;
		}
		
		protected Object createVariationFormElement(PurchasePosition rowPosition) {
			// As with the article, the variant is selectable only on unsaved positions and is
			// shown as the stored variant otherwise.
			boolean articleEditable = rowPosition.id == null;
			return articleEditable ? $.getSelectionVariation() : $.article.variant;
		}
		
		protected Object createQtyFormElement(Form<PurchasePosition> form, PurchasePosition rowPosition) {
			BigDecimalFormElement qty = new BigDecimalFormElement($.qty, true);
			LisheaneFrontend.setCssClass(qty.getComponent(), null);
			return qty;
		}

		protected void addAdditionalLines(Form<PurchasePosition> form, PurchasePosition rowPosition) {
			addSerialNumberFormElement(form, rowPosition);
		}

		protected void addSerialNumberFormElement(Form<PurchasePosition> form, PurchasePosition position) {
			form.setIgnoreCaption(false);
			ProcessDeliveryEditor.SerialNumbersFormElement serialNumbersFormElement = new ProcessDeliveryEditor.SerialNumbersFormElement(position, DeliveryPosition.$.serialNumbers);
			form.line("", serialNumbersFormElement, serialNumbersFormElement, "", "", "");
			
			// The serial number list is first sized from the current quantity. The dependency then
			// recomputes it whenever the quantity changes.
			position.serialNumbers = position.updateSerialNumberList(position.qty);
			form.addDependency($.qty, (BigDecimal qty, PurchasePosition p) -> p.updateSerialNumberList(qty), $.serialNumbers);
		}
		
		public Frontend.IComponent createFooter() {
			// The footer shows the footer actions given to the constructor, laid out over 6
			// default-width columns.
			return TableFormElement.TableRowFormFactory.createFooter(this.actions, 6, Form.DEFAULT_COLUMN_WIDTH);
		}

	    private static abstract class PositionFormFactoryAction extends Action {
	    	protected final List<PurchasePosition> positions;
	    	protected final PurchasePosition position;
	    	
	    	public PositionFormFactoryAction(PurchasePosition position) {
	    		// The list of the position's order is captured at construction, so actions change
	    		// that same list the table shows.
	    		this.positions = position.getOrder().positions;
	    		this.position = position;
	    	}
	    }

	    private class DeletePositionAction extends PositionFormFactoryAction {
	        public DeletePositionAction(PurchasePosition position) {
	            super(position);
	        }

	        @Override
	        public void run() {
				Position.deletePosition(positions, position);
	        }
	    }
	}
}
