/*
 * Creates a return for a closed sale, started either from the sale or from one of its deliveries.
 * getSelectedOrder unwraps a selected Delivery to its sale and keeps the delivery;
 * initializeObject then sets each position's return price to the net price paid and, for a
 * delivery, adds the delivered quantities as return quantities. The form shows customer, target
 * stock and per-position return quantity and price, with payment type and account only when no
 * delivery is involved. Saving runs ReturnTransaction, which adds a negative-quantity
 * returned-article position per returned line, books each into the target stock and saves the
 * sale.
 */
package lish.frontend.stock;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.backend.order.SaveOrderTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.order.Calculation;
import lish.frontend.order.OrderForm;
import lish.frontend.order.PositionFormFactory;
import lish.frontend.sale.SaleEditor;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MoneyFormElement;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.Position;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class ReturnCreator extends SaleEditor {

	/**
	 * Null unless getSelectedOrder received a Delivery; it then controls quantity prefill and
	 * whether the account fields appear.
	 */
	private Delivery originalDelivery;
	private Sale originalSale;
	
	@Override
	public boolean accept(Class<? extends OrderBase<?, ?>> activityClass, OrderStatus orderStatus) {
		// Any order class is accepted as long as its status is closed.
		return orderStatus == OrderStatus.closed;
	}
	
	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("ReturnCreator.title"), getObject().number);
	}

	@Override
	public Object getSelectedOrder() {
		Object selectedOrder = super.getSelectedOrder();
		if (selectedOrder instanceof Delivery) {
			Delivery d = (Delivery) selectedOrder;
			// The delivery is kept, but the editor works on its sale.
			originalDelivery = d;
			return d.sale;
		} else {
			return selectedOrder;
		}
	}
		
	@Override
	protected void initializeObject(Sale sale, boolean isNew) {
		super.initializeObject(sale, isNew);	
		
		// der Rückgabepreis wird auf den tatsächlich bezahlten Preis (inkl Rabatte) gesetzt 
		for (SalePosition salePosition : sale.positions) {
			BigDecimal priceReturn;
			if (salePosition.reductionType != null) {
				switch (salePosition.reductionType) {
				case reductionAmount: {
					priceReturn = salePosition.price.subtract(salePosition.reduction);
					break;
				}
				case newPrice:
					priceReturn = salePosition.reduction;
					break;
				case reductionPercent:
					priceReturn = Calculation.applyReduction(salePosition.price, salePosition.reduction);
					break;
				default:
					// Any reduction type not handled above aborts initialization.
					throw new IllegalArgumentException("Unsupported ReductionType " + salePosition.reductionType);
				}
			} else {
				priceReturn = salePosition.price;
			}
			salePosition.priceReturn = priceReturn;
		}
		
		if (originalDelivery != null) {
			for (DeliveryPosition deliveryPosition : originalDelivery.positions) {
				// Delivery positions are matched to sale positions by id; get() throws
				// NoSuchElementException if none matches, and several delivery positions for one
				// sale position add up in its qtyReturn.
				SalePosition salePosition = sale.positions.stream().filter(p -> EqualsHelper.equalsById(p, deliveryPosition.salePosition)).findFirst().get();
				salePosition.qtyReturn = Calculation.add(deliveryPosition.qty, salePosition.qtyReturn);  
			}
		} 
		// The account is recomputed from the payment type, as SaleForm does on a payment type
		// change.
		sale.account = Sale.getAccountSelection(sale.paymentType);
	}
	
	@Override
	protected void validateOrder(Sale orderBase, List<ValidationMessage> resultList) {
		// Only the date and the target stock are checked; ReturnTransaction's constructor rejects
		// a null toStock.
		validateDate(orderBase, resultList);
		Validation.validateNotEmpty(orderBase, resultList, Sale.$.toStock);
	}
	
	@Override
	protected Sale save(Sale sale) {
		return Backend.execute(new ReturnTransaction(sale));
	}
	
	protected TableFormElement<DeliveryPosition> positionsFormElement;
	
	@Override
	protected Form<Sale> createForm() {
		// The payment type and account fields appear only when the return is not based on a
		// delivery.
		return new ReturnForm(originalDelivery == null);
	}
	
	private static class ReturnForm extends OrderForm<Sale, SalePosition> {

		private final boolean withAccount;
		
		public ReturnForm(boolean withAccount) {
			super(Sale.$, true);
			this.withAccount = withAccount;
		}
		
		@Override
		protected void buildGroupSubject() {
			// no subject group for returns
		}
		
		@Override
		public void buildGroupBaseEditable() {
			// The target stock can be any active stock.
			ComboBoxFormElement<Stock.StockRef> stockFormElement = new ComboBoxFormElement<>(Sale.$.toStock, Stock.StockRef.getActives());
			
			if (withAccount) {
				line(Sale.$.customer, Sale.$.customer, stockFormElement, "", Sale.$.paymentType, Sale.$.account);
			} else {
				line(Sale.$.customer, Sale.$.customer, stockFormElement, "", "", "");
			}
			line(new AddressReadOnlyFormElement(Sale.$.address), "", Sale.$.note);
		}
		
		@Override
		protected void buildGroupPositionOptions() {
			// no position options for returns
		}

		@Override
		protected void buildGroupPositions() {
			group("positions");
			line(new TableFormElement<>(Sale.$.positions, new ReturnPositionFormFactory(), true));
		}
	}
	
	private static class ReturnPositionFormFactory extends PositionFormFactory<Sale, SalePosition> {
		public ReturnPositionFormFactory() {
			super(null, SalePosition.$, false);
		}
		
		@Override
		protected StockQtySelectionFormElement createStockQtySelectionFormElement() {
			// Return rows have no stock quantity selection.
			return null;
		}
		
		@Override
		protected Object createArticleFormElement(SalePosition rowPosition) {
			return new TextFormElement($.article.number);
		}
		
		@Override
		protected TextFormElement createTextFormElement() {
			return new TextFormElement($.text, StringFormElement.SINGLE_LINE);
		}
		
		@Override
		protected Object createQtyFormElement(Form<SalePosition> form, SalePosition rowPosition) {
			// The sold quantity is shown but not editable; only qtyReturn and priceReturn are
			// editable.
			return new BigDecimalFormElement($.qty, false);
		};
		
		@Override
		protected Object createQtyReturnFormElement(Form<SalePosition> form, SalePosition rowPosition) {
			BigDecimalFormElement element = new BigDecimalFormElement($.qtyReturn, true);
			LisheaneFrontend.setCssClass(element.getComponent(), null);
			return element;
		};
		
		@Override
		protected Object createDisplayPriceFormElement(int row, SalePosition position) {
			return new BigDecimalFormElement($.getDisplayPrice(), false);
		}

		@Override
		protected void addAdditionalLines(Form<SalePosition> form, SalePosition rowPosition) {
			form.setIgnoreCaption(true);
			
			// The reduction line appears only for reduced positions; percent reductions show the
			// percentage, other types the reduction value.
			if (rowPosition.reductionType != null) {
				BigDecimal modificationKey = rowPosition.reductionType == Position.ReductionType.reductionPercent ? $.getReductionPercent() : $.reduction;
				BigDecimalFormElement modificationPriceFormElement = new BigDecimalFormElement(modificationKey, false);
				TextFormElement reductionTextFormElement = new TextFormElement($.reductionText, StringFormElement.SINGLE_LINE);
				form.line("", "", "", "", "", "", "", "", reductionTextFormElement, reductionTextFormElement, modificationPriceFormElement, new MoneyFormElement($.getReductionValue(), false));
			}

			FormElementList line = new FormElementList();
			// Twenty blank cells push the return price and value to the row's last columns.
			line.add("", 20);
			BigDecimalFormElement priceReturnFormElement = new BigDecimalFormElement($.priceReturn, true);
			LisheaneFrontend.setCssClass(priceReturnFormElement.getComponent(), null);
			line.add(priceReturnFormElement, 2);
			line.add(new LisheaneForm.ReadOnlyBigDecimalTextFormElement($.getReturnValue()), 2);
			form.line(line.toArray());
		}
	}
	
	private static class ReturnTransaction implements Transaction<Sale> {
		private static final long serialVersionUID = 1L;

		private final Sale sale;
		private final List<SalePosition> returnPositions = new ArrayList<>();
		private final Stock.StockRef toStock;
		
		public ReturnTransaction(Sale sale) {
			// The transaction works on a clone, while return positions are built from the passed
			// sale; each position with a return quantity gives one articleReturned position priced
			// at priceReturn with the quantity negated, e.g. qtyReturn 3 becomes qty -3.
			this.sale = CloneHelper.clone(sale);
			for (SalePosition salePosition : sale.positions) {
			    if (salePosition.hasQtyReturn()) {
			        SalePosition returnPosition = new SalePosition();
			        returnPosition.type = Position.PositionType.articleReturned;
			        returnPosition.article = salePosition.article;
			        returnPosition.text = "Retour";
			        returnPosition.pos = salePosition.pos;
			        returnPosition.price = salePosition.priceReturn;
			        returnPosition.vatIncluded = salePosition.vatIncluded;
			        returnPosition.vatPercent = salePosition.vatPercent;
			        returnPosition.qty = salePosition.qtyReturn.negate();
			        returnPositions.add(returnPosition);
			    }
			}
			// Fails at construction, before anything is written, if no target stock is set.
			toStock = Objects.requireNonNull(sale.toStock);
		}

		@Override
		public Sale execute() {
			// Each return position is inserted first so its id exists, then a sale-type stock
			// transaction on the target stock books its negative quantity, e.g. -3, linked to that
			// position.
			for (SalePosition salePosition : returnPositions) {
				salePosition.sale = sale;
				salePosition.id = (Long) repository().insert(salePosition);
				
				StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
				stockTrxTransaction.type = StockTrxType.sale;
				stockTrxTransaction.fromStock = toStock;
				stockTrxTransaction.fromQty = salePosition.qty;
				stockTrxTransaction.fromArticle = salePosition.article;
				stockTrxTransaction.salePosition = salePosition;
				stockTrxTransaction.execute();
			}
			// Return positions are added to the cloned sale only after insertion, then the whole
			// sale is saved and its saved state returned.
			sale.positions.addAll(returnPositions);
			return new SaveOrderTransaction<Sale, SalePosition>(sale).execute();
		}
	}

}
