/*
 * Builds the form for each row of an order's totals table and picks the layout from the row's line
 * type. The row types are total modifications (amount discount, percent discount, fixed total),
 * total excluding VAT, VAT rows and the totals including VAT. Editable total fields carry actions
 * that append a total-modification position to the order or remove the last one; afterwards the
 * owning OrderForm recomputes reductions, then totals. Edits to a modification's value trigger a
 * form dependency that calls updateTotals. The prototype position supplies the concrete class used
 * for new positions.
 */
package lish.frontend.order;

import java.math.BigDecimal;
import java.util.Objects;

import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.model.order.Order;
import lish.model.order.Position;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.util.CloneHelper;

public class TotalLineFormFactory<ORDER extends Order<ORDER, P>, P extends Position<P, ORDER>> implements TableFormElement.TableRowFormFactory<Order.OrderTotalLine> {
	
	private final OrderForm<ORDER, P> orderForm;
	private final ORDER order;
	/**
	 * Only the runtime class of this prototype is used, to instantiate new positions of the
	 * order's own position type.
	 */
	private final P $;

	public TotalLineFormFactory(OrderForm<ORDER, P> orderForm, ORDER order, P $) {
		this.orderForm = orderForm;
		this.order = order;
		this.$ = $;
	}
	
	@Override
	public Form<Order.OrderTotalLine> create(Order.OrderTotalLine line, int row, boolean editable) {
		Form<Order.OrderTotalLine> form = new Form<>(editable, 12, 40);
		FormElementList elements = new FormElementList();
				
		switch (line.type) {
		case modification:
			FormElement<?> textFormElement;
			FormElement<?> displayPriceFormElement;
    		// Modification rows show no captions.
    		form.setIgnoreCaption(true);
    		textFormElement = editable ? new StringFormElement(Order.OrderTotalLine.$.getPositionText(), StringFormElement.SINGLE_LINE) : new TextFormElement(Order.OrderTotalLine.$.getPositionText(), StringFormElement.SINGLE_LINE);		
    		displayPriceFormElement = createTotalModificationPriceFormElement(editable, Order.OrderTotalLine.$.getPositionDisplayValue());
			switch (line.getPositionType()) {
				case totalReductionAmount: {
					elements.add("", 9)
					    .add(textFormElement, Order.OrderTotalLine.$.getPositionPrice(), displayPriceFormElement);
					if (orderForm != null) {
						// The dependency is registered only when an OrderForm exists, since
						// otherwise there is nothing to recompute. The callback is run for its
						// updateTotals side effect, and its zero return targets the display value
						// property.
						form.addDependency(Order.OrderTotalLine.$.getPositionPrice(), (price, l) -> {
							orderForm.updateTotals();
							return BigDecimal.ZERO;
						}, Order.OrderTotalLine.$.getPositionDisplayValue());	
					}
					break;
				}
				case totalReductionPercent: {
					elements.add("", 9)
					    .add(textFormElement, Order.OrderTotalLine.$.getPositionReductionPercent(), displayPriceFormElement);
					if (orderForm != null) {
						form.addDependency(Order.OrderTotalLine.$.getPositionReductionPercent(), (reductionPercent, l) -> {
							orderForm.updateTotals();
							return BigDecimal.ZERO;
						}, Order.OrderTotalLine.$.getPositionDisplayValue());	
					}
					break;
				}
				case totalAmount: {
					elements.add("", 9)
					    .add(textFormElement, Order.OrderTotalLine.$.getPositionPrice(), displayPriceFormElement);
					if (orderForm != null) {
						form.addDependency(Order.OrderTotalLine.$.getPositionPrice(), (price, l) -> {
							orderForm.updateTotals();
							return BigDecimal.ZERO;
						}, Order.OrderTotalLine.$.getPositionDisplayValue());	
					}
					break;
				}
				default:
					// A modification row of any other position type is rejected outright.
					throw new IllegalArgumentException(line.getPositionType() + "");
			}
					
			// Modification rows return here and skip the shared form.line call at the end of the
			// method.
			form.line(elements.toArray());
			return form;
		case totalExclVat: {
			Object totalElement = createTotalFormElement(editable, Order.OrderTotalLine.$.totalExclVat);
			elements.add("", 11).add(totalElement);
			break;
		}
		case vatPosition:
			// Rows 0 and 1 keep their captions; later VAT rows hide them so the headers are not
			// repeated.
			form.setIgnoreCaption(row > 1);
			elements.add("", 10).add(new Object [] {Order.OrderTotalLine.$.vatText, Order.OrderTotalLine.$.value} );
			break;
		case totalInclVat: {
			// The rounding field appears only for a non-null, nonzero rounding; otherwise an empty
			// entry takes its place.
			Object roundFormElement = line.rounding != null && line.rounding.signum() != 0 ? Order.OrderTotalLine.$.rounding : "";
			elements.add("", 10).add(new Object [] {roundFormElement, Order.OrderTotalLine.$.totalInclVat} );
			break;
		}
		case totalInclVatWithVatText: {
			Object totalElement = createTotalFormElement(editable, Order.OrderTotalLine.$.totalInclVat);
			Object vatText = order.showVat() ? Order.OrderTotalLine.$.vatText : "";
			// The VAT text is repeated in an extra column only when the line's vatText is longer
			// than 16 characters; otherwise that column is an empty entry.
			Object longVatText = line.vatText != null && line.vatText.length() > 16 ? vatText : "";
			// With rounding shown, the leading number drops from 9 to 8 because the line holds one
			// more element.
			if (line.rounding != null && line.rounding.signum() != 0) {
				elements.add("", 8).add(longVatText, vatText, Order.OrderTotalLine.$.rounding, totalElement);
			} else {
				elements.add("", 9).add(longVatText, vatText, totalElement);
			}
			break;
		}
		}
		
		form.line(elements.toArray());
		return form;
	}

	private FormElement<?> createTotalModificationPriceFormElement(boolean editable, BigDecimal key) {
		// When editable, the price field offers the remove action; when read-only, it is plain
		// money.
		if (editable) {
			ActionGroup actionGroup = new ActionGroup("");
			actionGroup.add(new RemoveTotalModificationAction());
			return new PositionFormFactory.PriceFormElement(key, actionGroup);
		} else {
			return LisheaneForm.money(key);
		}
	}
	
	private Object createTotalFormElement(boolean editable, BigDecimal key) {
		Object totalElement;
		// Add actions are offered only while the row is editable and getTotalReductionPosition
		// returns null, so at most one modification can be added this way.
		if (!editable || order.getTotalReductionPosition() != null) {
			totalElement = editable ? LisheaneForm.moneyRight(key) : LisheaneForm.money(key);
		} else {
			ActionGroup actionGroup = new ActionGroup("");
			actionGroup.add(new AddTotalModificationAction(Position.PositionType.totalReductionPercent));
			actionGroup.add(new AddTotalModificationAction(Position.PositionType.totalReductionAmount));
			actionGroup.add(new AddTotalModificationAction(Position.PositionType.totalAmount));
			totalElement = new PositionFormFactory.PriceFormElement(key, actionGroup);
		}
		return totalElement;
	}
	
	private class RemoveTotalModificationAction extends Action {
	
		@Override
		public void run() {
			// the total modification is always the last position
			order.positions.remove(order.positions.size() - 1);
			// Reductions are recomputed before totals, the same order the add action uses.
			orderForm.updateReductions();
			orderForm.updateTotals();
		}
	}

	private class AddTotalModificationAction extends Action {
		private final Position.PositionType type;
		
		public AddTotalModificationAction(Position.PositionType type) {
			// Only non-null total-modification types are accepted, so the switches in
			// getResourceName and run can reach their default only for a type this check allows.
			this.type = Objects.requireNonNull(type);
			if (!type.isTotalModification()) {
				throw new IllegalArgumentException(type.toString());
			}
		}
		
		/**
		 * Maps each type to its own resource name, giving the three add actions distinct captions.
		 */
		protected String getResourceName() {
			switch (type) {
			case totalReductionAmount:
				return "AddTotalReductionAmountAction";
			case totalReductionPercent:
				return "AddTotalReductionPercentAction";
			case totalAmount:
				return "AddTotalAmountAction";
			default:
				throw new IllegalArgumentException("Unexpected value: " + type);
			}
		}

		@Override
		public void run() {
			P newPosition = (P) CloneHelper.newInstance($.getClass());
			newPosition.pos = -1;
			newPosition.type = type;
			newPosition.setOrder(order);
			if (type == Position.PositionType.totalReductionAmount) {
				// An amount discount starts at zero. A fixed total starts at the current sum of
				// position values, so the total is unchanged until edited. A percent discount
				// starts at zero percent.
				newPosition.price = BigDecimal.ZERO;
			} else if (type == Position.PositionType.totalAmount) {
				newPosition.price = order.sumPositionValues();
			} else if (type == Position.PositionType.totalReductionPercent) {
				newPosition.reduction = BigDecimal.ZERO;
			}
			
			String s;
			switch (newPosition.type) {
			case totalReductionAmount: s = "Rabatt"; break;
			case totalReductionPercent: s =  "Rabatt %"; break;
			case totalAmount: s =  "Aktionspreis"; break;
			default:
				throw new IllegalArgumentException("Unexpected value: " + newPosition.type);
			}
			newPosition.text = s;
			// Appending places the modification last, which RemoveTotalModificationAction relies
			// on when it removes the final position.
			order.positions.add(newPosition);
			orderForm.updateReductions();
			orderForm.updateTotals();
		}
	}

}
