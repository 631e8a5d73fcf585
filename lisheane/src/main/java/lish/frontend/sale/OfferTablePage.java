/*
 * Lists offers and turns a draft or open offer into a sale. SaleFromOfferAction builds the sale
 * from the selected offer and sets its payment type, account and discount. It then runs
 * SaleFromOfferTransaction, which stores the sale through SaleCreatorTransaction. The transaction
 * then marks the stored offer as accepted and gives it a reference to the new sale.
 */
package lish.frontend.sale;

import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.OrderBasePage;
import lish.frontend.order.OrderTablePage;
import lish.frontend.sale.SaleCreator.SaleCreatorTransaction;
import lish.model.admin.Settings;
import lish.model.finance.Discount;
import lish.model.order.OrderBase;
import lish.model.order.OrderRef;
import lish.model.order.OrderStatus;
import lish.model.person.Person;
import lish.model.sale.Offer;
import lish.model.sale.OfferPosition;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.ViewUtils;
import org.minimalj.transaction.Transaction;

/**
 * The offers. An open offer becomes a sale with the action of its page.
 */
public class OfferTablePage extends OrderTablePage<Offer, OfferPosition> {

	public OfferTablePage() {
		super(Offer.$);
	}

	@Override
	public void addNewOrderAction(ActionGroup actions) {
		actions.add(new NewOfferMenu());
	}

	/**
	 * Stores the sale made of the offer (Sale.fromOffer) and marks the offer as accepted.
	 */
	public static class SaleFromOfferAction extends OrderBasePage.OrderAction<OrderBase<?, ?>> {

		@Override
		public boolean accept(OrderStatus status) {
			// Draft and open offers can be turned into a sale; other statuses cannot.
			return status == OrderStatus.draft || status == OrderStatus.open;
		}

		@Override
		public void run() {
			Offer offer = (Offer) getSelectedObject();
			Sale sale = Sale.fromOffer(offer);
			// The customer's payment type wins. Without one, the setting saleCreateInvoice picks
			// invoice, or else the payment type stays null.
			if (offer.customer != null && offer.customer.paymentType != null) {
				sale.paymentType = offer.customer.paymentType;
			} else {
				sale.paymentType = Settings.get().saleCreateInvoice ? Person.PaymentType.invoice : null;
			}
			// The account choice depends on the payment type set just before, so these two steps
			// must stay in this order.
			sale.account = Sale.getAccountSelection(sale.paymentType);
			sale.discount = Discount.getPresetDiscount();
			// The saved sale returned by the transaction goes to the finished listener.
			getFinishedListener().accept(Backend.execute(new SaleFromOfferTransaction(offer, sale)));
		}
	}

	public static record SaleFromOfferTransaction(Offer offer, Sale sale) implements Transaction<Sale> {

		@Override
		public Sale execute() {
			Sale savedSale = new SaleCreatorTransaction(sale).execute();
			// The offer is read again by id, so the stored offer is changed and saved, not the
			// copy shown on the page.
			Offer storedOffer = read(Offer.class, offer.id);
			storedOffer.status = Offer.OfferStatus.accepted;
			storedOffer.sale = ViewUtils.view(savedSale, new OrderRef.SaleRef());
			new SaveOrderTransaction<Offer, OfferPosition>(storedOffer).execute();
			return savedSale;
		}
	}
}
