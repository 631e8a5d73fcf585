/*
 * Builds a new sale from the choices held in a NewSaleMenu.NewSaleEditModel and stores it through
 * a backend transaction. initializeObject derives the type, status, payment type, account, an
 * optional delivery, the positions, the customer and the preset discount from that model and from
 * Settings. save hands a clone of the sale to SaleCreatorTransaction. In postProcess, that
 * transaction points the prepared delivery at the saved sale and stores it. When the payment type
 * calls for it, it then creates the invoice and reads the sale again before the base
 * post-processing.
 */
package lish.frontend.sale;

import java.text.MessageFormat;
import java.util.Objects;

import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.OrderEditor;
import lish.model.admin.Settings;
import lish.model.finance.Discount;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.sale.Delivery;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Rendering;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class SaleCreator extends OrderEditor<Sale, SalePosition> {
	protected final NewSaleMenu.NewSaleEditModel newSaleEditModel;

	public SaleCreator(NewSaleMenu.NewSaleEditModel newSaleEditModel) {
		super(Sale.$, SalePosition.$);
		this.newSaleEditModel = Objects.requireNonNull(newSaleEditModel);
	}

	@Override
	public String getTitle() {
		// A closed delivery gets the "closed" title even in subclasses; otherwise the exact class
		// check lets subclasses keep the inherited title.
		if (newSaleEditModel.deliveryClosed) {
			return MessageFormat.format(Resources.getString("SaleCreator.title.closed"), //$NON-NLS-1$
					Rendering.render(newSaleEditModel.newSaleType));
		} else if (getClass() == SaleCreator.class) {
			return MessageFormat.format(Resources.getString("SaleCreator.title"), //$NON-NLS-1$
					Rendering.render(newSaleEditModel.newSaleType));
		} else {
			return super.getTitle();
		}
	}

	@Override
	protected Form<Sale> createForm() {
		return new SaleForm(true, getObject().saleType, getObject().status, SaleCreator.this::updateQtyAvailable);
	}

	@Override
	protected void initializeObject(Sale sale, boolean isNew) { // neuen Auftrag
		super.initializeObject(sale, isNew);

		sale.saleType = newSaleEditModel.newSaleType;

		// Direct sales and sales whose delivery is closed start as closed. Others follow Settings:
		// proposeOpen gives open, startDraft and proposeDraft give draft, and any other setting
		// leaves the status null.
		if (!newSaleEditModel.isDirect() && !newSaleEditModel.deliveryClosed) {
			Sale.SaleStatus status;
			switch (Settings.get().saleCreateStatus) {
			case proposeOpen:
				status = Sale.SaleStatus.open;
				break;
			case startDraft:
			case proposeDraft:
				status = Sale.SaleStatus.draft;
				break;
			default:
				status = null;
			}
			sale.status = status;
		} else {
			sale.status = Sale.SaleStatus.closed;
		}

		// Direct sales choose between invoice and checkout by the model's invoice flag. Project
		// sales get no payment type. Others use prepayment when requested, else invoice only if
		// Settings asks for it.
		if (newSaleEditModel.newSaleType == Sale.SaleType.direct) {
			sale.paymentType = newSaleEditModel.invoice.booleanValue() ? Person.PaymentType.invoice : Person.PaymentType.checkout;
		} else if (newSaleEditModel.newSaleType == Sale.SaleType.project) {
			sale.paymentType = null;
		} else {
			if (newSaleEditModel.prepayment) {
				sale.paymentType = Person.PaymentType.prepayment;
			} else {
				sale.paymentType = Settings.get().saleCreateInvoice ? Person.PaymentType.invoice : null;
			}
		}
		// Runs after the payment type is settled because the account selection is derived from it.
		sale.account = Sale.getAccountSelection(sale.paymentType);

		// The delivery is filled from the sale only after type and status are set, so it copies
		// the final order status.
		if (newSaleEditModel.newSaleType == Sale.SaleType.delivery) {
			sale.delivery = new Delivery();
			sale.delivery.init();
			sale.delivery.from(sale);
			sale.delivery.setOrderStatus(sale.getOrderStatus());
		}

		// The model's positions replace any existing ones only when the list is non-empty;
		// otherwise the positions from the base initialization stay.
		if (newSaleEditModel.positions != null && !newSaleEditModel.positions.isEmpty()) {
			sale.positions.clear();
			for (NewSaleMenu.NewSalePosition newSalePosition : newSaleEditModel.positions) {
				SalePosition salePosition = new SalePosition();
				salePosition.sale = sale;
				salePosition.setArticle(newSalePosition.article(), newSalePosition.qty());
				Position.addPosition(sale.positions, salePosition);
			}
		}
		if (newSaleEditModel.customer != null) {
			sale.setPerson(newSaleEditModel.customer);
		}

		sale.discount = Discount.getPresetDiscount();
	}

	@Override
	protected Sale save(Sale sale) {
		return Backend.execute(new SaleCreatorTransaction(sale));
	}

	public static class SaleCreatorTransaction extends SaveOrderTransaction<Sale, SalePosition> {
		private static final long serialVersionUID = 1L;
		
		private Delivery delivery;
		private final boolean createInvoice;
		private final Discount discount;

		public SaleCreatorTransaction(Sale sale) {
			// The transaction keeps a clone as dbo, and the delivery is built from that clone
			// before the save. It therefore has no stored sale yet and is linked in postProcess.
			super(CloneHelper.clone(sale));
			if (dbo.saleType == Sale.SaleType.delivery) {
				delivery = Delivery.deliveryFromSale(dbo);
			}
			// Decided once from the editor's sale: a non-draft sale paid by invoice, checkout or
			// prepayment gets an invoice. The discount is kept so it can be put back on the saved
			// sale.
			this.createInvoice = !sale.isDraft() && 
					(sale.paymentType == Person.PaymentType.invoice || sale.paymentType == Person.PaymentType.checkout || sale.paymentType == Person.PaymentType.prepayment);
			this.discount = sale.discount;
		}
		
		public boolean isCreateInvoice() {
			return createInvoice;
		}
		
		@Override
		protected void preProcess(Sale sale) {
			sale.removeEmptyPosition();
			super.preProcess(sale);
		}

		@Override
		protected Sale postProcess(Sale sale, Object id) {
			// The delivery and every sale position it refers to are pointed at the saved sale;
			// saleFinal exists because sale is reassigned further down and the lambda needs a
			// fixed reference.
			if (delivery != null) {
				delivery.sale = sale;
				Sale saleFinal = sale;
				delivery.positions.forEach(p -> p.salePosition.sale = saleFinal);
				new SaveOrderTransaction<>(delivery).reload(false).execute();
			}
			if (createInvoice) {
				// The saved sale gets the discount and the account selection captured at
				// construction before the invoice transaction runs; the sale is then read again to
				// pick up the invoice's changes.
				sale.discount = discount;
				sale.account = dbo.account;
				new InvoiceCreator.InvoiceCreatorTransaction(sale).execute();
				sale = repository().read(Sale.class, sale.id);
			}
			// Order might be changed in Invoice creation
			return super.postProcess(sale, id);
		}
	}
}
