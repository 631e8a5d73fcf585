/*
 * Creates an offer from scratch rather than from a selected order. Its form adds the sale type
 * field and limits the status to draft or open, and the offer is saved with SaveOrderTransaction.
 */
package lish.frontend.sale;

import java.util.List;

import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.OrderEditor;
import lish.frontend.order.OrderForm;
import lish.frontend.util.FormElementList;
import lish.model.order.OrderStatus;
import lish.model.sale.Offer;
import lish.model.sale.OfferPosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;

/**
 * A new offer to a customer, as draft or already open, for the kind of sale it would become.
 */
public class NewOfferMenu extends OrderEditor<Offer, OfferPosition> {

	public NewOfferMenu() {
		super(Offer.$, OfferPosition.$);
	}

	@Override
	public boolean isEnabled() {
		// Always available, since a new offer does not depend on a selection.
		return true;
	}

	@Override
	public Object getSelectedOrder() {
		// No selected order is handed to the editor for a new offer.
		return null;
	}

	@Override
	protected Form<Offer> createForm() {
		return new OrderForm<Offer, OfferPosition>(Offer.$, true) {
			@Override
			protected void buildGroupBaseEditable() {
				super.buildGroupBaseEditable();
				line(new FormElementList().add(Offer.$.saleType, 4).add("", 20).toArray());
			}

			@Override
			protected Object createStatusElement() {
				// Only draft and open can be chosen, and NO_NULL_STRING leaves out the empty
				// entry.
				return new ComboBoxFormElement<>(Offer.$.getOrderStatus(), List.of(OrderStatus.draft, OrderStatus.open), ComboBoxFormElement.NO_NULL_STRING);
			}
		};
	}

	@Override
	protected Offer save(Offer offer) {
		return Backend.execute(new SaveOrderTransaction<Offer, OfferPosition>(offer));
	}
}
