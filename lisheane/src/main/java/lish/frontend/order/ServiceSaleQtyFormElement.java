/*
 * Provides the quantity input for a sale position. It swaps between a plain editable number field
 * and a read-only lookup that offers a consumption action, depending on the position's article.
 * The constructor builds the number field and wraps that same input in the lookup, then calls
 * setArticle to choose which view the switch component shows. Values are always read and written
 * through the inner number field, so both views share one quantity. The consumption action adds
 * the recorded quantity to it and fires a change.
 */
package lish.frontend.order;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.article.ConsumationEditor;
import lish.frontend.util.LisheaneFrontend;
import lish.model.order.Position;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.StockTrxType;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.util.ChangeListener;

public class ServiceSaleQtyFormElement extends AbstractFormElement<BigDecimal> {
	/**
	 * getComponent returns this switch, so setArticle can change the visible child without the
	 * form needing a new component.
	 */
	private Frontend.SwitchComponent switchComponent = Frontend.getInstance().createSwitchComponent();
	private Frontend.Input<String> lookupComponent;
	
	private BigDecimalFormElement bigDecimalFormElement;
	private Action consumationAction;
	private Position.PositionArticle article;
	
	protected ServiceSaleQtyFormElement(BigDecimal key, Position.PositionArticle article) {
		super(key);
		bigDecimalFormElement = new BigDecimalFormElement(key, true);
		// This is only the initial view; the setArticle call at the end of the constructor makes
		// the real choice.
		switchComponent.show(bigDecimalFormElement.getComponent());
		this.article = article;
		
		ActionGroup actionGroup = new ActionGroup("");
		actionGroup.add(consumationAction = new Action("Verbrauch erfassen") {

			@Override
			public void run() {
				ConsumationEditor consumationEditor = new ConsumationEditor(ServiceSaleQtyFormElement.this.article, StockTrxType.consumation);
				// The callback adds the recorded transaction's fromQty to the current quantity, so
				// 2 plus 1.5 gives 3.5. It then reports the new value to this element's listener.
				consumationEditor.run(trx -> {
					BigDecimal value = bigDecimalFormElement.getValue();
					value = Calculation.add(value, trx.fromQty);
					bigDecimalFormElement.setValue(value);
					ServiceSaleQtyFormElement.this.fireChange();
				});
				
			}
		});
				
		LisheaneFrontend.setCssClass(bigDecimalFormElement.getComponent(), "lookupRight");
		// The lookup wraps the number field's own input, so typing and consumption both change the
		// same value.
		lookupComponent = Frontend.getInstance().createLookup((Frontend.Input<String>) bigDecimalFormElement.getComponent(), actionGroup);
		
		// This call must come after consumationAction is assigned, because setArticle enables or
		// disables that action.
		setArticle(article);
	}

	@Override
	public void setChangeListener(ChangeListener<FormElement<?>> changeListener) {
		super.setChangeListener(changeListener);
		// Forwarding the listener to the inner field lets typed edits reach the form directly.
		bigDecimalFormElement.setChangeListener(changeListener);
	}
	
	protected String render(List<DeliveryPosition> deliveryPositions) {
		// The quantities are summed starting from zero, so an empty list renders as zero.
		BigDecimal sum = deliveryPositions.stream().map(p -> p.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
		return Rendering.toString(sum, Keys.getProperty(DeliveryPosition.$.qty));
	}

	@Override
	public void setValue(BigDecimal value) {
		bigDecimalFormElement.setValue(value);
	}

	@Override
	public BigDecimal getValue() {
		return bigDecimalFormElement.getValue();
	}

	@Override
	public Frontend.IComponent getComponent() {
		return switchComponent;
	}
	
	/**
	 * With no article, nothing is shown and the action is disabled. For an article that is an
	 * article, the quantity is read-only and can only grow through recorded consumption. Otherwise
	 * the quantity is typed freely.
	 */
	public void setArticle(Position.PositionArticle article) {
		this.article = article;
		consumationAction.setEnabled(article != null);
		if (article == null) {
			switchComponent.show(null);
		} else if (article.articleBase.isArticle()) {
			bigDecimalFormElement.setEnabled(false);
			switchComponent.show(lookupComponent);
		} else {
			bigDecimalFormElement.setEnabled(true);
			switchComponent.show(bigDecimalFormElement.getComponent());
		}
	}
}
