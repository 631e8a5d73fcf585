/*
 * Creates a purchase bill in one of three modes fixed at construction: from a selected purchase,
 * as an unpaid bill, or as an already paid expense. The mode decides whether the editor is
 * enabled, whether a selected order is used, which resources and title apply, the form variant,
 * how the new bill is initialized and which validation runs. In purchase mode, initializeObject
 * copies the purchase into the bill and remembers it in billedOrder, which save then hands to
 * BillCreatorTransaction. That transaction saves the bill, books it through
 * AccountInvoiceTransaction and, if a purchase was billed, stores a reference to the saved bill on
 * that purchase.
 */
package lish.frontend.finance;

import java.util.List;

import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.OrderEditor;
import lish.frontend.order.OrderPage;
import lish.model.order.OrderBase;
import lish.model.order.OrderRef;
import lish.model.order.OrderStatus;
import lish.model.order.Position;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.Purchase;
import lish.model.sale.Invoice;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class BillCreator extends OrderEditor<Bill, BillPosition> {

	public static enum BillCreatorType {
		basedOnPurchase,
		unpaid,
		paid;
	}
	
	private final BillCreatorType billCreatorType;
	private OrderBase<?, ?> billedOrder;
	
	public BillCreator(BillCreatorType billCreatorType) {
		super(Bill.$, BillPosition.$);
		this.billCreatorType = billCreatorType;
	}
	
	@Override
	protected boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// A purchase can be billed only after it has left draft and is not cancelled; every other
		// order class falls back to the parent rule.
		if (clazz == Purchase.class) {
			return status != OrderStatus.draft && status != OrderStatus.cancelled;
		} else {
			return super.accept(clazz, status);
		}
	}
	
	@Override
	public boolean isEnabled() {
		// The unpaid and paid modes need no selected order, so they are always enabled; purchase
		// mode depends on the parent's selection check.
		return billCreatorType == BillCreatorType.unpaid || billCreatorType == BillCreatorType.paid || super.isEnabled();
	}
	
	@Override
	public Object getSelectedOrder() {
		// Returning null in the free modes keeps initializeObject from ever taking the purchase
		// branch.
		if (billCreatorType == BillCreatorType.unpaid || billCreatorType == BillCreatorType.paid) {
			return null;
		} else {
			return super.getSelectedOrder();
		}
	}
	
	@Override
	protected String getResourceName() {
		if (billCreatorType == BillCreatorType.paid) {
			return "ExpenseCreator";
		} else {
			return super.getResourceName();
		}
	}
	
	@Override
	public String getTitle() {
		if (billCreatorType == BillCreatorType.unpaid) {
			return Resources.getString("BillCreator");
		} else {
			return super.getTitle();
		}
	}
	
	@Override
	protected Form<Bill> createForm() {
		return new BillForm(billCreatorType);
	}
	
	protected List<Action> createAdditionalActions() {
		return List.of();
	}
	
	@Override
	protected void initializeObject(Bill bill, boolean isNew) {
		super.initializeObject(bill, isNew);

		if (billCreatorType == BillCreatorType.paid) {
			// A paid expense starts out as paid, so no open status has to be chosen in the form.
			bill.status = Invoice.InvoiceStatus.paid;
		} else if (billCreatorType == BillCreatorType.basedOnPurchase && getSelectedOrder() instanceof Purchase purchase) {
			// The clone keeps edits from touching the selected purchase, and relatedOrders is
			// cleared before the bill copies its data from it.
			purchase = CloneHelper.clone(purchase);
			purchase.relatedOrders = null;
			
			// Clearing first leaves exactly the purchase's positions on the bill, with no defaults
			// set by the parent initialization.
			bill.positions.clear();
			bill.from(purchase);
			purchase.positions.forEach(p -> addPosition(bill, p));
			
			// The clone is kept for save(); the booking text is the purchase class resource name
			// followed by the purchase number.
			billedOrder = purchase;
			bill.accountTrxDescription = Resources.getString(Purchase.class) + " " + billedOrder.number;
		}
	}

	/**
	 * Each position is copied into a new BillPosition that points back to the bill before it is
	 * added.
	 */
	private static void addPosition(Bill bill, Position<?, ?> position) {
		BillPosition billPosition = new BillPosition();
		billPosition.copy(position);
		billPosition.bill = bill;
		bill.positions.add(billPosition);
	}
	
	@Override
	protected void validateOrder(Bill bill, List<ValidationMessage> validationMessages) {
		// Paid expenses skip the parent validation and only need a valid date and a non-empty
		// account.
		if (billCreatorType != BillCreatorType.paid) {
			super.validateOrder(bill, validationMessages);
		} else {
			validateDate(bill, validationMessages);
			Validation.validateNotEmpty(bill, validationMessages, Bill.$.account);
		}
	}
	
	@Override
	protected Bill save(Bill bill) {
		// billedOrder stays null unless the purchase branch of initializeObject ran, so unpaid and
		// paid bills never touch a purchase.
		return Backend.execute(new BillCreatorTransaction(bill, billedOrder));
	}

	@Override
	protected void finished(Bill bill) {
		Frontend.show(new OrderPage<>(bill, List.of()));
	}
	
	public static class BillCreatorTransaction extends SaveOrderTransaction<Bill, BillPosition> {
		private static final long serialVersionUID = 1L;
		
		private final OrderBase<?, ?> billedOrder;

		public BillCreatorTransaction(Bill bill, OrderBase<?, ?> billedOrder) {
			super(bill);
			this.billedOrder = billedOrder;
		}
		
		@Override
		protected Bill postProcess(Bill savedBill, Object id) {
			// The account is taken from dbo and set on the saved bill so the booking transaction
			// receives it.
			savedBill.account = dbo.account;
			savedBill = new AccountInvoiceTransaction<Bill>(savedBill).execute();
		
			if (billedOrder != null) {
				// The purchase is read fresh by id because billedOrder is a detached clone, then
				// updated with a BillRef view of the saved bill.
				Purchase purchase = repository().read(Purchase.class, billedOrder.id);
				purchase.bill = ViewUtils.view(savedBill, new OrderRef.BillRef());
				update(purchase);
			}
			
			return savedBill;
		}
	}
	
}
