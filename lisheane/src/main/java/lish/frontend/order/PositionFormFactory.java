/*
 * Builds the editable table rows that show and edit each position of an order. For each row,
 * create picks a layout from the position type and builds one form. Article rows are assembled in
 * an ArticleRow and padded to 24 entries. Article rows also register dependencies, so choosing an
 * article, variant or quantity recomputes number, text, quantity, price, VAT, stock and display
 * values. The inner actions change the position in place and then call
 * orderForm.updatePositions(), which recreates the rows. The width of the variant column is worked
 * out once, in the constructor, from a backend query.
 */
package lish.frontend.order;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lish.backend.article.MaxVariantLengthLoader;
import lish.frontend.stock.ProcessDeliveryEditor;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MoneyFormElement;
import lish.model.article.ArticleBase.ArticleType;
import lish.model.finance.VatMethod;
import lish.model.finance.VatType;
import lish.model.finance.VatValue;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.Position;
import lish.model.order.Position.PositionType;
import lish.model.order.Position.ReductionType;
import lish.model.purchase.Intake.IntakeStatus;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Delivery.DeliveryStatus;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Offer;
import lish.model.sale.Sale;
import lish.model.sale.Sale.SaleType;
import lish.model.sale.SalePosition;
import lish.model.sale.StockQtySelection;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.InputComponentListener;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.Indication;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Rendering;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class PositionFormFactory<ORDER extends Order<ORDER, P>, P extends Position<P, ORDER>> implements TableFormElement.TableRowFormFactory<P> {

	/**
	 * Template position whose fields and getters are used only as property keys for form elements
	 * and dependencies; the row being edited is the p handed to create.
	 */
	protected final P $;

	/**
	 * May be null: then the position number is a plain text field and the row gets no move, group,
	 * add or delete menu.
	 */
	protected final OrderForm<ORDER, P> orderForm;	

	/**
	 * When true, addAdditionalLines casts every article position to SalePosition and adds a
	 * serial-number line, so this requires sale positions.
	 */
	private final boolean isDirect;
	
	/**
	 * Width given to the variant column of article rows; 0 leaves the column out and also skips
	 * the variant-to-article dependency.
	 */
	private final int variantColumns;
	
	private final List<Action> actions;
	
	public PositionFormFactory(OrderForm<ORDER, P> orderForm, P p, boolean isDirect) {
		this(orderForm, p, isDirect, List.of());
	}

	public PositionFormFactory(OrderForm<ORDER, P> orderForm, P p, boolean isDirect, List<Action> actions) {
		this.orderForm = orderForm;
		this.$ = p;
		this.isDirect = isDirect;
		
		// Sizes the variant column by the longest variant in the backend, for example 0 gives no
		// column, 7 gives 2 and 12 gives 4.
		Integer maxVariantLength = Backend.execute(new MaxVariantLengthLoader());
		if (maxVariantLength == 0) {
			this.variantColumns = 0;
		} else if (maxVariantLength < 10) {
			this.variantColumns = 2;
		} else {
			this.variantColumns = 4;
		}
		
		this.actions = actions;
	}

	@Override
	public Form<P> create(P p, int index, boolean editable) {
		// Read-only rows are built by ReadOnlyPositionFormFactory, so this factory refuses them
		// outright.
		if (!editable) {
			throw new IllegalArgumentException("Für nicht editierbare Form sollte " + ReadOnlyPositionFormFactory.class.getSimpleName() + " verwendet werden");
		}
		// Article parts get no row of their own; a null form means the table shows nothing for
		// them.
		if (p.type == PositionType.articlePart) {
			return null;
			} else {
			Form<P> form = createForm(editable);
			ORDER order = p.getOrder();
			Object posFormElement;
			if (orderForm != null) {
				ActionGroup actionGroup = new ActionGroup("");
				// Deleting or moving needs at least one other position, and deleting also needs
				// isRowDeletable to allow it.
				if (order.positions.size() > 1) { 
					if (this.isRowDeletable(p)) {
						actionGroup.add(new DeletePositionAction(p));
					}
				}
				if (order.positions.size() > 1) {
					actionGroup.add(new MovePositionEditor(orderForm, order, p));
				}
				// Grouping is offered only for positions whose group() is false.
				if (!p.group()) {
					actionGroup.add(new GroupPositionEditor(orderForm, order, p));
				}
				actionGroup.add(new AddPositionEditor(orderForm, order, p));
				posFormElement = new PositionFormElement(this.$.getPosition(), true, actionGroup);
			} else {
				posFormElement = new StringFormElement(this.$.getPositionText(), StringFormElement.SINGLE_LINE);
			}
			if (p.type == PositionType.article) {
				form.setIgnoreCaption(ignoreCaption(p, index));
				Object articleFormElement = createArticleFormElement(p);
				Object textFormElement = createTextFormElement();
				Object qtyFormElement = createQtyFormElement(form, p);
				Object qtyReturnFormElement = createQtyReturnFormElement(form, p);
				Object vatFormElement = createVatFormElement(order, p);
				Object displayPrice = createDisplayPriceFormElement(index, p);
				Object displayValue = LisheaneForm.moneyRight(this.$.getDisplayValue());				
				
				// The text element is stored by the ArticleRow so that it can be repeated to fill
				// the free columns when the row is converted.
				ArticleRow formElements = new ArticleRow(posFormElement, articleFormElement, textFormElement);
				if (variantColumns > 0) {
					Object variationFormElement = createVariationFormElement(p);
					formElements.add(variationFormElement, variantColumns);
					form.addDependency(this.$.getSelectionVariation(), this.$.article);
				}
				
				// Orders that require stock quantities get a stock selection; for offers and sales
				// without that requirement, the available stock is shown instead.
				if (order.isStockQtyRequired()) {
					formElements.add(createStockQtySelectionFormElement(), 4);
				} else if (order instanceof Offer || order instanceof Sale) {
					formElements.add(createAvailableQtyElement(form, p), 2);
				}
				formElements.add(qtyFormElement, 2);
				formElements.add(qtyReturnFormElement, 2);
				// Empty spacer entry, which keeps VAT, price and value in the same columns as the
				// reduction line added below.
				formElements.add("", 1);
				formElements.add(vatFormElement, displayPrice, displayValue);
				form.line(formElements.toArray());
				
				// From here on, an article change recomputes the other fields; clearing the
				// article keeps the typed text and price rather than blanking them.
				form.addDependency(this.$.article, (a, position) -> a != null ? a.number : null, this.$.number);
				form.addDependency(this.$.article, (a, position) -> a != null ? a.name : position.text, this.$.text);
				form.addDependency(this.$.article, (a, position) -> {
					// In a service sale, picking a non-service article (or clearing it) resets the
					// quantity to zero.
					if (order instanceof Sale sale) {
						if (sale.saleType == SaleType.service) {
							if (a == null || a.articleBase.type != ArticleType.service) {
								return BigDecimal.ZERO;
							}
						}
					}
					// The article's minimum quantity is filled in only when no quantity has been
					// entered, so an existing quantity survives an article change.
					if (EmptyObjects.isEmpty(position.qty) && a != null && a.articleBase.getMinQty() != null) {
						return a.articleBase.getMinQty();
					} else {
						return position.qty;
					}
				}, this.$.qty);
				form.addDependency(this.$.article, (a, position) -> {
					if (a != null && a.articleBase.isArticle()) {
						// Available stock is loaded from the backend only for real articles; other
						// article kinds and empty selections leave it null.
						return Backend.execute(new OrderEditor.StockAvailableTransaction(a, order));
					}
					return null;
				}, this.$.availableQty);
				// Price is derived from article, quantity and order, so it is recomputed on both
				// an article change and a quantity change; without an article, the manually
				// entered price stays.
				form.addDependency(this.$.article, (a, position) -> a != null ? a.getPrice(position.qty, order) : position.price, this.$.price);
				form.addDependency(this.$.qty, (qty, position) -> position.article != null ? position.article.getPrice(qty, order) : position.price, this.$.price);
				form.addDependency(this.$.article, (a, position) -> a != null ? a.articleBase.vatType != VatType.excluded : position.vatIncluded, this.$.vatIncluded);
				// A VAT percentage is taken over only for orders that have VAT; otherwise
				// vatPercent keeps its value.
				if (VatMethod.hasVat(order)) {
					form.addDependency(this.$.article, (a, position) -> a != null ? order.getVatPercent(a.articleBase.vat) : order.getDefaultVatPercent(), this.$.vatPercent);
				}
				
				form.addDependency(this.$.getSelectionVariation(), this.$.article);
				
				if (order.isStockQtyRequired()) {
					// Builds a fresh selection listing the stock quantities of the chosen article;
					// non-articles get no selection.
					Form.PropertyUpdater<Position.PositionArticle, StockQtySelection, P> stockQtySelectionUpdater = (a, position) -> {
						if (a != null && a.articleBase.isArticle()) {
							return StockQtySelection.of(a, null, null);
						}
						return null;
					};
					form.addDependency(this.$.article, stockQtySelectionUpdater, this.$.stockQtySelection);
					// A chosen variant changes the article too, its stock is offered instead.
					form.addDependency(this.$.getSelectionVariation(), (s, position) -> stockQtySelectionUpdater.update(s != null ? s.selectedValue : null, position), this.$.stockQtySelection);
				}
				
				// Chain that keeps the totals current: price feeds the display price, and both
				// display price and quantity feed the display value.
				form.addDependency(this.$.price, this.$.getDisplayPrice());
				form.addDependency(this.$.getDisplayPrice(), this.$.getDisplayValue());
				form.addDependency(this.$.qty, this.$.getDisplayValue());
				addAdditionalLines(form, p);
			} else if (p.type == PositionType.articleReturned) {
				// Returned articles show a fixed read-only row: the label, the quantity with unit
				// and the value.
				form.setIgnoreCaption(true);

				ArticleRow elements = new ArticleRow("", "", "Retour");
				elements.add(this.$.getQtyUnit(), 2);
				elements.add("", 1);
				elements.add("", "", new LisheaneForm.ReadOnlyBigDecimalTextFormElement(this.$.getDisplayValue()));
				form.line(elements.toArray());
			} else {
				fillNonArticleRow(form, posFormElement, p, index, editable);
			}
			return form;
		}
	}
	
	/**
	 * Every position row uses the same 24-column layout, so the rows of one table line up.
	 */
	public static<P> Form<P> createForm(boolean editable) {
		return new LisheaneForm<>(editable, 24, 20);
	}
	
	/**
	 * A sale position stays deletable only while every linked delivery is open, and a purchase
	 * position only while every linked intake is open. Null or empty link lists and all other
	 * position types are deletable.
	 */
	protected boolean isRowDeletable(P p) {
		if (p instanceof SalePosition) {
			SalePosition salePosition = (SalePosition) p;
			if (salePosition.deliveryPositions != null) {
				return !salePosition.deliveryPositions.stream().map(dp -> dp.getOrder()).anyMatch(d -> d.status != DeliveryStatus.open);
			}
		} else if (p instanceof PurchasePosition) {
			PurchasePosition purchasePosition = (PurchasePosition) p;
			if (purchasePosition.intakePositions != null) {
				return !purchasePosition.intakePositions.stream().map(ip -> ip.getOrder()).anyMatch(i -> i.status != IntakeStatus.open);
			}
		}
		return true;
		
	}
	
	/**
	 * Only text and group rows are filled here; any other type leaves the form without a line.
	 */
	protected void fillNonArticleRow(Form<P> form, Object posFormElement, P p, int index, boolean editable) {
		if (p.type == PositionType.text) {
			form.setIgnoreCaption(ignoreCaption(p, index));
			FormElement<? extends Object> text = editable ? new StringFormElement(this.$.text, StringFormElement.SINGLE_LINE) : new TextFormElement(this.$.text);
			// The text element is repeated so that it spans the description columns; the six empty
			// strings keep the number columns blank.
			form.line(new Object[] { posFormElement, text, text, text, text, text, "", "", "", "", "", ""});
		} else if (p.type == PositionType.group) {
			FormElement<? extends Object> text = editable ? new StringFormElement(this.$.getGroupText(), StringFormElement.SINGLE_LINE) : new TextFormElement(this.$.getGroupText());
			// The group total is shown only in read-only rows; editable group rows leave the value
			// column empty.
			Serializable displayValue = editable ? "" : this.$.getDisplayValue();
			form.line(new Object[] { posFormElement, text, text, text, text, text, "", "", "", "", "", displayValue});
		}
	}
	
	protected Object createArticleFormElement(P p) {
		// Only unsaved positions (id null) may change their article; saved ones show the article
		// number as fixed text.
		boolean articleEditable = p.id == null;
		boolean notEmpty = p.articleNotEmpty();
		return articleEditable ? Form.notEmpty(new PositionArticleFormElement(this.$.article), notEmpty) : new TextFormElement(this.$.article.number);
	}

	protected FormElement<?> createTextFormElement() {
		StringFormElement textFormElement = new StringFormElement(this.$.text, 2);
		LisheaneFrontend.setCssClass(textFormElement.getComponent(), "smallTextarea");
		return textFormElement;
	}

	protected Object createVariationFormElement(P p) {
		boolean articleEditable = p.id == null;
		// As with the article, the variant can be chosen only before the position is saved.
		return articleEditable ? this.$.getSelectionVariation() : Form.readonly(this.$.article.variant);
	}

	protected BigDecimalFormElement createQtyFormElement(BigDecimal key) {
		return new BigDecimalFormElement(key, false);
	}
	
	protected TextFormElement createTextFormElement(String key) {
		return new TextFormElement(key, StringFormElement.SINGLE_LINE);
	}
	
	protected Object createQtyFormElement(Form<P> form, P p) {
		Object qty;
		// Service sales use a special quantity element, which must be told about the current
		// article. The two dependencies return lastUpdate unchanged and so serve only as hooks for
		// the article and variant changes.
		if (p.getOrder() instanceof Sale && ((Sale) p.getOrder()).saleType == SaleType.service) {
			qty = new ServiceSaleQtyFormElement(this.$.qty, p.article);
			form.addDependency(this.$.article, (a, position) -> {
				((ServiceSaleQtyFormElement) qty).setArticle(a);
				return position.lastUpdate;
			}, this.$.lastUpdate);
			form.addDependency(this.$.getSelectionVariation(), (s, position) -> {
				((ServiceSaleQtyFormElement) qty).setArticle(s != null ? s.selectedValue : null);
				return position.lastUpdate;
			}, this.$.lastUpdate);
		} else {
			if (p instanceof SalePosition) {
				SalePosition salePosition = (SalePosition) p;
				// A sale position split over several non-bundle deliveries edits its quantity per
				// delivery. The total is the sum, for example deliveries of 3 and 2 give a
				// quantity of 5.
				if (salePosition.deliveryPositions != null && salePosition.deliveryPositions.size() > 1) {
					if (!salePosition.deliveryPositions.stream().anyMatch(dp -> dp.isBundle)) {
						qty = new QtyFormElement<DeliveryPosition>(SalePosition.$.deliveryPositions);
						form.addDependency(SalePosition.$.deliveryPositions, (deliveryPositions, position) -> {
							return deliveryPositions.stream().map(dp -> dp.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
						}, SalePosition.$.qty);
					} else {
						qty = new BigDecimalFormElement(this.$.qty, false);
					}
				} else {
					qty = new BigDecimalFormElement(this.$.qty, true);
					LisheaneFrontend.setCssClass(((BigDecimalFormElement) qty).getComponent(), null);
				}
			} else if (p instanceof PurchasePosition) {
				PurchasePosition purchasePosition = (PurchasePosition) p;
				// Same summing for a purchase position split over several intakes.
				if (purchasePosition.intakePositions != null && purchasePosition.intakePositions.size() > 1) {
					qty = new QtyFormElement<IntakePosition>(PurchasePosition.$.intakePositions);
					form.addDependency(PurchasePosition.$.intakePositions, (intakePositions, position) -> {
						return intakePositions.stream().map(ip -> ip.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
					}, PurchasePosition.$.qty);
				} else {
					qty = new BigDecimalFormElement(this.$.qty, true);
					LisheaneFrontend.setCssClass(((BigDecimalFormElement) qty).getComponent(), null);
				}
			} else {
				qty = new BigDecimalFormElement(this.$.qty, true);
				LisheaneFrontend.setCssClass(((BigDecimalFormElement) qty).getComponent(), null);
			}
		}
		return qty;
	}
	
	protected Object createQtyReturnFormElement(Form<P> form, P p) {
		// By default no return-quantity element; subclasses may override this.
		return null;
	}
		
	protected StockQtySelectionFormElement createStockQtySelectionFormElement() {
		return new StockQtySelectionFormElement(this.$.stockQtySelection);
	}
	
	protected Object createAvailableQtyElement(Form<P> form, P p) {
		// Nothing is shown when no stocks exist or when the order uses the stock selection
		// instead.
		if (Stock.stocksAvailable()) {
			if (p.getOrder().isStockQtyRequired()) {
				return null;
			} else {
				return new StockAvailableFormElement(this.$.availableQty, p);
			}
		} else {
			return null;
		}
	}
	
	protected Object createVatFormElement(ORDER order, P p) {
		// The percentage text is shown only if the order has no fixed VAT percentage and more than
		// one rate is in use; otherwise an empty string keeps the column.
		p.vatPercentTextVisible = order.hasMoreThanOneVat;
		Object vatElement = "";
		if (order.vatPercent == null && order.hasMoreThanOneVat) {
			vatElement = new TextFormElement(this.$.getVatPercentText());
			LisheaneFrontend.setCssClass(((TextFormElement) vatElement).getComponent(), "textAlignRight");
		}
		return vatElement;
	}
	
	/**
	 * Money input that, while enabled, is wrapped in a lookup carrying the price actions. When
	 * disabled, the switch shows the bare input, so the menu disappears.
	 */
	private static class ArticlePriceFormElement extends MoneyFormElement {
		private final Frontend.Input<String> lookup;
		private final SwitchComponent switchComponent = Frontend.getInstance().createSwitchComponent();
		
		public ArticlePriceFormElement(BigDecimal price, ActionGroup actionGroup) {
			super(price, true);
			lookup = Frontend.getInstance().createLookup((Input<String>) super.getComponent(), actionGroup);			
			LisheaneFrontend.setCssClass(lookup, "lookupRight");
			switchComponent.show(lookup);
		}	
		
		public IComponent getComponent() {
			return switchComponent;
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			if (enabled) {
				switchComponent.show(lookup);
			} else {
				switchComponent.show(super.getComponent());
			}
		}
	}
	
	protected Object createDisplayPriceFormElement(int index, P p) {
		ActionGroup actionGroup = new ActionGroup("");

		// Purchase positions get no price actions and thus a plain money field. All other
		// positions always get at least the VAT change, plus the three modification kinds while no
		// reduction is set.
		if (!(p instanceof PurchasePosition)) {
			boolean hasModification = p.reductionType != null;
			if (!hasModification) {
				actionGroup.add(new AddArticleModificationAction(p, index, ReductionType.newPrice));
				actionGroup.add(new AddArticleModificationAction(p, index, ReductionType.reductionPercent));
				actionGroup.add(new AddArticleModificationAction(p, index, ReductionType.reductionAmount));
			}
			actionGroup.add(new ChangeVatAction(p));
		}
		
		if (!actionGroup.getItems().isEmpty()) {
			return new ArticlePriceFormElement(this.$.getDisplayPrice(), actionGroup);
		} else {
			return new MoneyFormElement(this.$.getDisplayPrice(), true);
		}			
	}
	
	/**
	 * Hides the column captions when this row continues a run of the same kind: an article after
	 * an article or returned article, or text after text. This applies when both positions share a
	 * pos or neither is a group. Index 0 always shows captions.
	 */
	public static boolean ignoreCaption(Position<?, ?> position, int index) {
		if (index > 0) {
			Position<?, ?> previous;
			do {
				// Article parts have no visible row, so they are skipped when looking for the row
				// above.
				previous = position.getOrder().positions.get(--index);
			} while (previous.type == PositionType.articlePart);
			
			if (previous.pos.equals(position.pos) || !previous.group() && !position.group()) {
				if (position.type == PositionType.article) {
					return previous.type == PositionType.article || previous.type == PositionType.articleReturned;
				} else if (position.type == PositionType.text) {
					return previous.type == PositionType.text;
				} 
			}
		}
		return false;
	}
	
	protected void addAdditionalLines(Form<P> form, P p) {
		if (p.reductionType != null) {
			// A percentage reduction edits the derived percent value; a new price or an amount
			// edits the reduction field directly.
			BigDecimal key = p.reductionType == ReductionType.reductionPercent ? this.$.getReductionPercent() : this.$.reduction;
			
			FormElement<?> modificationPriceFormElement = createModificationPriceFormElement(key, p);
			
			form.setIgnoreCaption(true);
			// Eight empty entries push the reduction text, editable price and reduction value
			// under the price and value columns of the article row.
			form.line(new Object[] {
					"", "", "", "", "", "", "", "", 
					this.$.reductionText,
					this.$.reductionText,
					modificationPriceFormElement,
					LisheaneForm.moneyRight(this.$.getReductionValue())
				});
		}
		
		if (isDirect) {
			addSerialNumberFormElement(form, (SalePosition) p);
		}
	}

	protected void addSerialNumberFormElement(Form<P> form, SalePosition position) {
		form.setIgnoreCaption(false);
		ProcessDeliveryEditor.SerialNumbersFormElement serialNumbersFormElement = new ProcessDeliveryEditor.SerialNumbersFormElement(position, DeliveryPosition.$.serialNumbers);
		form.line(new Object[] { "", serialNumbersFormElement, serialNumbersFormElement, "", "", "" });
		// The serial-number list is sized to the current quantity once, and from then on resized
		// whenever the quantity changes.
		position.serialNumbers = position.updateSerialNumberList(position.qty);
		form.addDependency(this.$.qty, (qty, p) -> p.updateSerialNumberList(qty), this.$.serialNumbers);
	}

	private FormElement<?> createModificationPriceFormElement(BigDecimal key, P position) {
		ActionGroup actionGroup = new ActionGroup("");
		// The only action on a reduction price is removing the reduction again.
		actionGroup.add(new RemoveArticleModificationAction(position));
		
		return new PriceFormElement(key, actionGroup);
	}

	@Override
	public Frontend.IComponent createFooter() {
		return TableFormElement.TableRowFormFactory.createFooter(actions, 6, Form.DEFAULT_COLUMN_WIDTH);
	}
	
	/**
	 * Money input wrapped in a lookup; getComponent returns the lookup, so the form places the
	 * lookup and its action menu.
	 */
	public static class PriceFormElement extends MoneyFormElement {

		private final Frontend.Input<String> lookup;
		
		public PriceFormElement(BigDecimal price, ActionGroup actionGroup) {
			super(price, true);
			
			this.lookup = Frontend.getInstance().createLookup((Input<String>) super.getComponent(), actionGroup);

			LisheaneFrontend.setCssClass(lookup, "lookupRight");
		}

		@Override
		public Frontend.IComponent getComponent() {
			return lookup;
		}	

	}
	
	
	private abstract class PositionFormFactoryAction extends Action {
		protected final List<P> positions;
		protected final P p;

		public PositionFormFactoryAction(P p) {
			// Keeps a reference to the order's own position list, so actions change that list
			// directly.
			this.positions = p.getOrder().positions;
			this.p = p;
		}
	}

	private class DeletePositionAction extends PositionFormFactoryAction {
		public DeletePositionAction(P p) {
			super(p);
		}

		@Override
		public void run() {
			// Besides removing the position, its delivery positions are also removed from their
			// deliveries, so no delivery keeps a line of a deleted position.
			Position.deletePosition(positions, p);
			if (p instanceof SalePosition) {
				SalePosition salePosition = (SalePosition) p;
				if (salePosition.deliveryPositions != null) {
					for (DeliveryPosition deliveryPosition : salePosition.deliveryPositions) {
						deliveryPosition.delivery.positions.remove(deliveryPosition);
					}
				}
			}
			PositionFormFactory.this.orderForm.updatePositions();
		}
		
	}

	private class ChangeVatAction extends Editor.SimpleEditor<P> {
		private final P p;
		
		public ChangeVatAction(P p) {
			super();
			this.p = p;
		}
		
		@Override
		protected P createObject() {
			// Edits a clone, so cancelling the dialog leaves the position untouched.
			return CloneHelper.clone(p);
		}

		@Override
		protected Form<P> createForm() {
			LisheaneForm<P> form = new LisheaneForm<>();
			form.line(PositionFormFactory.this.$.vatPercent);
			return form;
		}
		
		@Override
		protected void validate(P p, List<ValidationMessage> validationMessages) {
			VatValue.validateVatPercent(p, PositionFormFactory.this.$.vatPercent, validationMessages);
			
			Validation.validateNotEmpty(p, validationMessages);
		}
		
		@Override
		protected P save(P changedPosition) {
			// Only the VAT percentage is copied back; other changes made to the clone are dropped.
			this.p.vatPercent = changedPosition.vatPercent;
			return p;
		}

		@Override
		protected void finished(P result) {
			// The table is rebuilt before the editor closes, so the new percentage shows in the
			// row.
			PositionFormFactory.this.orderForm.updatePositions();
			super.finished(result);
		}	
	}

	private class AddArticleModificationAction extends PositionFormFactoryAction {
		
		private final ReductionType type;
		
		public AddArticleModificationAction(P p, int index, ReductionType type) {
			super(p);
			this.type = Objects.requireNonNull(type);
		}
		
		@Override
		protected String getResourceName() {
			String resourceName;
			// Each reduction kind has its own resource name; an enum constant without a case here
			// fails with an exception.
			switch (this.type) {
			case newPrice:
				resourceName = "AddArticlePriceAction";
				break;
			case reductionPercent:
				resourceName = "AddArticleReductionPercentAction";
				break;
			case reductionAmount:
				resourceName = "AddArticleReductionAmountAction";
				break;
			default:
				throw new IllegalArgumentException("Unexpected value: " + this.type);
			}
			return resourceName;
		}

		@Override
		public void run() {
			// Setting the type makes addAdditionalLines add the reduction line when
			// updatePositions rebuilds the rows.
			this.p.reductionType = this.type;
			this.p.reductionText = EnumUtils.getText(p.reductionType);
			PositionFormFactory.this.orderForm.updatePositions();
		}

	}

	private class RemoveArticleModificationAction extends PositionFormFactoryAction {
		public RemoveArticleModificationAction(P p) {
			super(p);
		}

		@Override
		public void run() {
			// Clearing all three fields removes the reduction line and its amount on the next
			// rebuild.
			this.p.reductionType = null;
			this.p.reductionText = null;
			this.p.reduction = null;
			PositionFormFactory.this.orderForm.updatePositions();
		}
	}

	public static class PositionArticleFormElement extends ArticleFormElement<Position.PositionArticle> {
		public PositionArticleFormElement(Position.PositionArticle p) {
			super(p);
			LisheaneFrontend.setCssClass(getComponent(), "Article");
		}

		@Override
		protected String getPlaceholer() {
			return Resources.getString("ArticleRef.article.placeHolder");
		}

		@Override
		protected String render(Position.PositionArticle article) {
			// The field shows the article number; null shows nothing.
			return article != null ? article.number : null;
		}
	}

	public static class ArticleRow extends FormElementList {
		private static final long serialVersionUID = 1L;
		
		private final int indexText;
		private final Object text;

		public ArticleRow(Object pos, Object art, Object text) {
			add(pos, 2);
			add(art, 2);
			// Remembers where the text copies are inserted: right after the position and article
			// entries.
			indexText = size();
			this.text = text;
		}	
		
		/**
		 * Closing VAT, price and value entries, which end every article row.
		 */
		public void add(Object vat, Object price, Object value) {
			add(vat);
			add(price, 2);
			add(value, 2);
		}
		
		public void fillUp () {
			// Inserts copies of the text element until the row holds 24 entries; for example, a
			// row of 20 entries gets four copies.
			while (size() < 24) {
				add(indexText, text);
			}
 		}

		public Object[] toArray() {
			// Pads before converting, so the caller always receives a full row.
			fillUp();
			return super.toArray();
		}
		
		public void addVariation(OrderBase<?, ?> order) {
			add(order.getPositionKeys().getArticle().variant, 3);
		}
	}
	
	/**
	 * Stock picker whose look depends on the choices. No stock gives a notice; one entry gives
	 * fixed text. Several charges in one stock give a charge combo box. Several stocks with one
	 * charge each give a stock combo box with charge text. Anything else gives a search field.
	 * getValue maps the shown input back to a StockQtySelection.
	 */
	public static class StockQtySelectionFormElement extends AbstractFormElement<StockQtySelection> implements Enable, Indication {
		private final SwitchComponent component;
		private IComponent shownComponent;
		private Input<StockQty> comboBox;
		private Input<String> input;

		private StockQtySelection selection;
		private boolean enabled = true;
		
		public StockQtySelectionFormElement(Object key) {
			super((StockQtySelection) key);
			component = Frontend.getInstance().createSwitchComponent();
		}

		@Override
		public IComponent getComponent() {
			return component;
		}
		
		private void showComponent(IComponent shownComponent) {
			this.shownComponent = shownComponent;
			component.show(shownComponent);
		}

		@Override
		public void setValue(StockQtySelection selection) {
			this.selection = selection;
			
			// Disabled elements and null selections show nothing; the selection is kept, so that
			// enabling can rebuild the view.
			if (enabled && selection != null) {
				List<StockQty> values = selection.values != null ? selection.values : Collections.emptyList();
				// Item texts are refreshed before any component is created, because combo boxes
				// and search results display them.
				values.forEach(sq -> sq.itemText = sq.createItemText());
				
				if (values.isEmpty()) {
					showComponent(Frontend.getInstance().createText("Nicht verfügbar"));
				} else if (values.size() == 1) {
						IComponent stockText = Frontend.getInstance().createText(values.get(0).stock.render());
						IComponent qtyText = Frontend.getInstance().createText(values.get(0).getQtyUnit());
						
						component.show(Frontend.getInstance().createHorizontalGroup(stockText, qtyText));
				} else if (!selection.moreThanOneStock()) {
					// With a single stock, items are labelled by charge, since the stock name is
					// shown next to the combo box.
					values.forEach(sq -> sq.itemText = sq.createItemTextFromCharge());
					shownComponent = comboBox =  Frontend.getInstance().createComboBox(values, null, listener());
					comboBox.setValue(selection.selectedValue);

					IComponent stockText = Frontend.getInstance().createText(values.get(0).stock.render());

					component.show(Frontend.getInstance().createHorizontalGroup(stockText, comboBox));
				} else if (!selection.moreThanOneChargeForStock()) {
					final SwitchComponent chargeTextSwitchComponent = Frontend.getInstance().createSwitchComponent();
					

					// Updates the charge text for the picked stock, then forwards the change so
					// the form reads the new value.
					InputComponentListener stockListener = source -> {
						StockQty stockQty = ((Input<StockQty>)source).getValue();
						IComponent chargeText = Frontend.getInstance().createText(stockQty != null ? stockQty.createItemTextFromCharge() : null);
						chargeTextSwitchComponent.show(chargeText);
						listener().changed(source);
					};

					shownComponent = comboBox =  Frontend.getInstance().createComboBox(values, null, stockListener);
					comboBox.setValue(selection.selectedValue);
					
					component.show(Frontend.getInstance().createHorizontalGroup(comboBox,
							chargeTextSwitchComponent
					));
				} else {
					shownComponent = input =  Frontend.getInstance().createTextField(255, null, this::search, listener());
					if (selection.selectedValue != null) {
						input.setValue(selection.selectedValue.createSearchText());
					}
					LisheaneFrontend.setPlaceHolder(input, "Platz: Charge (Verfügbar)");
					showComponent(input);
				}
			} else {
				showComponent(null);
			}
		}
		
		private List<String> search(String s) {
			// A blank search lists every entry; otherwise the entries whose search text contains
			// the input exactly (case-sensitive).
			if (StringUtils.isBlank(s)) {
				return selection.values.stream().map(sq -> sq.createSearchText()).toList();
			} else {
				List<String> result = new ArrayList<>();
				for (StockQty stockQty : selection.values) {
					String itemText = stockQty.createSearchText();
					if (itemText.contains(s)) result.add(itemText);
				}
				return result;
			}
		}

		@Override
		public StockQtySelection getValue() {
			// A single option counts as chosen, even though nothing could be selected.
			if (selection.values.size() == 1) {
				return new StockQtySelection(selection.values.get(0), selection.values);
			} else if (shownComponent == comboBox) {
				return new StockQtySelection(comboBox.getValue(), selection.values);
			} else if (shownComponent == input) {
				for (StockQty s : selection.values) {
					String itemText = s.createSearchText();
					if (itemText.equals(input.getValue())) {
						return new StockQtySelection(s, selection.values);
					}
				}
				// Typed text matching no entry is kept as an invalid value so that validation can
				// report it; it is not dropped.
				StockQty stockQty = new StockQty();
				stockQty.itemText = InvalidValues.createInvalidString(input.getValue());
				return new StockQtySelection(stockQty, selection.values);
			} else {
				return new StockQtySelection(null, selection.values);
			}
		}

		@Override
		public void setValidationMessages(List<ValidationMessage> validationMessages, FormContent formContent) {
			// Messages are attached to the shown input; fixed texts and empty views get none.
			if (shownComponent != null) {
				formContent.setValidationMessages(shownComponent, validationMessages.stream().map(vm -> vm.getFormattedText()).toList());
			}
		}

		@Override
		public void setEnabled(boolean enabled) {
			// Re-renders only on a real change, because setValue builds new components each time.
			if (this.enabled != enabled) {
				this.enabled = enabled;
				setValue(this.selection);
			}
		}
	}	

	/**
	 * Display-only element: real articles show the available quantity with its unit as an action
	 * text that opens stock details, or only the unit if no quantity is known. Other positions
	 * show nothing. getValue throws, so it only displays.
	 */
	public static class StockAvailableFormElement extends AbstractFormElement<BigDecimal> {
		private final SwitchComponent input;
		private Position<?, ?> p;
		
		public StockAvailableFormElement(BigDecimal key, Position<?, ?> p) {
			super(key);
			this.input = Frontend.getInstance().createSwitchComponent();
			this.p = p;
		}

		@Override
		public void setValue(BigDecimal qty) {
			if (p.article != null && p.article.articleBase.isArticle()) {
				String unit = p.article != null ? Rendering.toString(p.article.articleBase.articleUnit) : null;
				IComponent component = null;
				if (qty != null) {
					String string = Rendering.toString(qty, getProperty());
					if (unit != null) string += " " + unit;
					component = Frontend.getInstance().createText(new StockAvailableDetailsAction(p.article, string));
				} else if (unit != null) {
					component = Frontend.getInstance().createText(unit);
				}
				LisheaneFrontend.setCssClass(component, "formElementActionText");
				input.show(component);
			} else {
				input.show(null);
			}
		}

		@Override
		public BigDecimal getValue() {
			throw new IllegalStateException();
		}

		@Override
		public IComponent getComponent() {
			return input;
		}
	}
}
