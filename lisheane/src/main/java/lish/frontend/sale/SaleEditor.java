/*
 * Edits an existing sale together with its deliveries and invoice state. initializeObject links
 * each sale position to its delivery positions, loads the deliveries, picks the main one and sets
 * flags describing the sale's invoices. save copies edited quantities into the linked delivery
 * positions and adds delivery positions for new sale positions. It then runs
 * SaleEditorTransaction, which aligns delivery status with the sale status and drops delivery
 * positions whose sale position is gone. After the sale is stored, the transaction saves each
 * delivery and then creates an invoice or records a payment on an open one.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lish.backend.finance.PaymentTransaction;
import lish.backend.order.OrderLoader;
import lish.backend.order.SaveOrderTransaction;
import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.frontend.order.OrderEditor;
import lish.model.finance.Discount;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class SaleEditor extends OrderEditor<Sale, SalePosition> {

	public SaleEditor() {
		super(Sale.$, SalePosition.$);
	}

	@Override
	public String getTitle() {
		// Only a stored sale (non-null id) shows its number in the title.
		if (getObject().id != null) {
			return MessageFormat.format(Resources.getString("SaleEditor.title"), getObject().number); //$NON-NLS-1$
		}
		return super.getTitle();
	}

	@Override
	protected Form<Sale> createForm() {
		return new SaleForm(false, getObject().saleType, getObject().status, SaleEditor.this::updateQtyAvailable);
	}

	@Override
	protected void initializeObject(Sale sale, boolean isNew) { // bestehender Auftrag
		super.initializeObject(sale, isNew);

		// Every loaded position gets an empty, non-null list; save treats a non-null list as an
		// already known position and a null one as a position added in the editor.
		sale.positions.forEach(sp -> sp.deliveryPositions = new ArrayList<>());
		sale.account = Sale.getAccountSelection(sale.paymentType);

		if (sale.saleType == Sale.SaleType.delivery) {
			// With no stored delivery, one is built from the sale. Otherwise each delivery
			// position is attached to the sale position with the same id.
			sale.deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale));
			if (sale.deliveries.isEmpty()) {
				sale.deliveries.add(Delivery.deliveryFromSale(sale));
			} else {
				int minId = Integer.MAX_VALUE;
				for (Delivery delivery : sale.deliveries) {
					for (DeliveryPosition deliveryPosition : delivery.positions) {
						for (SalePosition salePosition : sale.positions) {
							if (EqualsHelper.equalsById(deliveryPosition.salePosition, salePosition)) {
								salePosition.deliveryPositions.add(deliveryPosition);
							}
						}
					}
					// The lowest delivery id is tracked; for deliveries with ids 12 and 7 the main
					// delivery is 7.
					minId = Math.min(minId, delivery.id.intValue());
				}
				final int minIdFinal = minId;
				// the delivery with the lowest id is the main delivery
				sale.delivery = sale.deliveries.stream().filter(s -> s.id.equals(minIdFinal)).findFirst().orElseThrow(() -> new IllegalStateException());
				sale.deliveries.forEach(d -> d.updateBundleAndParts());
			}
		}

		// A sale without id has no invoices. hasInvoice ignores cancelled invoices. hasPaidInvoice
		// also counts open invoices with a non-empty paid value.
		List<OrderView> invoices = sale.id != null ? Backend.execute(new OrderLoader<Invoice>(Invoice.class, sale)) : List.of();
		sale.hasInvoice = invoices.stream().anyMatch(i -> i.status != OrderStatus.cancelled);
		sale.hasPaidInvoice = invoices.stream().anyMatch(i -> i.status == OrderStatus.paid || (i.status == OrderStatus.open && !EmptyObjects.isEmpty(i.valuePaid)));
		// Sums the open value of open invoices and compares with compareTo, so a sale of 100 with
		// open invoices of 40 and 60 yields true regardless of scale; with no open invoices it is
		// true only for a sale value of zero.
		sale.hasExactOpenInvoice = invoices.stream().filter(i -> i.status == OrderStatus.open).map(i -> i.getValueOpen()).reduce(BigDecimal.ZERO, BigDecimal::add)
				.compareTo(sale.value) == 0;
	}

	@Override
	protected void validateOrder(Sale sale, List<ValidationMessage> validationMessages) {
		super.validateOrder(sale, validationMessages);

		if (sale.getOrderStatus() == null) {
			validationMessages.add(Validation.createEmptyValidationMessage(Sale.$.getOrderStatus()));
		}

		// With several deliveries, a new position (id null or not positive) may only go into a
		// selected delivery that is still open or draft; otherwise the delivery selection is
		// marked invalid.
		if (sale.hasManyDeliveries()) {
			boolean hasNewPosition = sale.positions.stream().anyMatch(p -> p.id == null || p.id <= 0);
			Delivery.DeliveryStatus deliveryStatus = sale.getDeliverySelection().selectedValue.status;
			if (hasNewPosition && deliveryStatus != Delivery.DeliveryStatus.open && deliveryStatus != Delivery.DeliveryStatus.draft) {
				validationMessages.add(Validation.createInvalidValidationMessage(Sale.$.getDeliverySelection()));
			}
		}
	}

	@Override
	protected Sale save(Sale sale) {
		for (SalePosition salePosition : sale.positions) {
			if (salePosition.deliveryPositions != null) { // bereits bekannte DeliveryPositions
				// Only a position linked to exactly one delivery position has its quantity copied;
				// positions spread over several deliveries are left as they are.
				if (salePosition.deliveryPositions.size() == 1) {
					DeliveryPosition deliveryPosition = salePosition.deliveryPositions.get(0);
					if (salePosition.type != Position.PositionType.articlePart) {
						deliveryPosition.qty = salePosition.qty;
					} else { // articlePart
						// An article part walks back to the nearest non-part position above it,
						// its bundle, and delivers part quantity times bundle quantity, e.g. 2 per
						// bundle times 3 bundles gives 6. This relies on a non-part position
						// preceding every part.
						int index = sale.positions.indexOf(salePosition);
						while (sale.positions.get(index).type == Position.PositionType.articlePart) {
							index--;
						}
						final SalePosition bundlePosition = sale.positions.get(index);
						deliveryPosition.qty = salePosition.qty.multiply(bundlePosition.qty);
					}
				}
			} else {
				// A position added in the editor goes into the main delivery, when there is one.
				if (sale.delivery != null) { // neuer Auftragsteil
					sale.delivery.positions.addAll(DeliveryPosition.from(sale, salePosition));
				}
			}
		}
		return Backend.execute(new SaleEditorTransaction(sale));
	}

	public static class SaleEditorTransaction extends SaveOrderTransaction<Sale, SalePosition> {
		private static final long serialVersionUID = 1L;
		
		private List<Delivery> deliveries;
		private final List<SalePosition> positions;
		private final boolean createInvoice;
		private final Discount discount;
		
		public SaleEditorTransaction(Sale sale) {
			// dbo is a clone, while positions keeps the editor's list so postProcess can map
			// editor positions to their cloned counterparts by index. hasInvoice is checked again
			// against the backend before the invoice decision.
			super(CloneHelper.clone(sale));
			positions = sale.positions;
			sale.hasInvoice = sale.id != null && Backend.execute(new OrderLoader<Invoice>(Invoice.class, sale)).stream().anyMatch(i -> i.status != OrderStatus.cancelled);
			deliveries = dbo.deliveries != null ? dbo.deliveries : new ArrayList<>();
			if (dbo.saleType == Sale.SaleType.delivery && deliveries.isEmpty()) {
				deliveries.add(Delivery.deliveryFromSale(dbo));
			}

			// Unlike creation, checkout does not trigger an invoice here, and no invoice is
			// created while a non-cancelled one exists.
			this.createInvoice = !sale.isDraft() && !sale.hasInvoice && 
					(sale.paymentType == Person.PaymentType.invoice || sale.paymentType == Person.PaymentType.prepayment);
			this.discount = sale.discount;
		}
		
		@Override
		protected void preProcess(Sale sale) {
			sale.removeEmptyPosition();
			super.preProcess(sale);
			// A draft sale forces its deliveries to draft; a non-draft sale promotes draft
			// deliveries to open and keeps any other delivery status.
			for (Delivery delivery : deliveries) {
				if (sale.status == Sale.SaleStatus.draft) {
					delivery.status = Delivery.DeliveryStatus.draft;
				} else if (delivery.status == Delivery.DeliveryStatus.draft) {
					delivery.status = Delivery.DeliveryStatus.open;
				}
				for (Iterator<DeliveryPosition> it = delivery.positions.iterator(); it.hasNext();) {
					DeliveryPosition deliveryPosition = it.next();
					// Delivery positions whose sale position is gone are deleted before the sale
					// is saved, and leave the delivery.
					boolean deleted = !sale.positions.stream().anyMatch(salePosition -> EqualsHelper.equalsById(deliveryPosition.salePosition, salePosition));
					if (deleted) {
						repository().delete(deliveryPosition);
						it.remove();
					}
				}
			}
		}
		
		@Override
		protected Sale postProcess(Sale sale, Object id) {
			// The index lookup matches an editor position with the element at the same place in
			// dbo's positions.
			for (Delivery delivery : deliveries) {
				// positions added in the editor are stored as the clones in dbo
				delivery.positions.stream().filter(p -> p.salePosition.id == null && positions.contains(p.salePosition)).forEach(p -> p.salePosition = dbo.positions.get(positions.indexOf(p.salePosition)));
				// Each delivery is saved after the sale so its positions refer to stored sale
				// positions.
				new SaveOrderTransaction<>(delivery).reload(false).execute();
			}

			if (!sale.isDraft()) {
				if (createInvoice) {
					sale.discount = discount;
					new InvoiceCreator.InvoiceCreatorTransaction(sale).execute();
					sale = repository().read(Sale.class, sale.id);
				} else if (!sale.isDraft()) {				
					// Without a new invoice, a payment is booked on the selected account at the
					// sale date only when the sale asks for it and its invoice is still open.
					if (sale.doCreatePayment() && sale.invoice != null && sale.invoice.status == Invoice.InvoiceStatus.open) {
						new PaymentTransaction(dbo.account.selectedValue, sale.date, null, (AbstractInvoiceOrBill) sale.invoice.viewed()).execute();
					}
				}
			}
			return sale;
		}

	}

}
