/*
 * Records a payment against an invoice or bill selected in a table page. selectionChanged stores
 * the selection and enables the editor only for accepted statuses. createObject then resolves the
 * selection to the full order, reading it from the backend for an OrderView, and prefills the
 * model with today's date and the open amount. validate checks the chosen account and amount
 * against that order, and save runs a PaymentTransaction on the backend. createObject must run
 * before validate and save, since both use the order it stores.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.backend.finance.PaymentTransaction;
import lish.frontend.util.MoneyFormElement;
import lish.model.finance.Account;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;

public class PaymentEditor extends Editor<PaymentEditor.PaymentEditModel, Void> implements TablePage.ObjectAction<Object> {
	/**
	 * Last row given to selectionChanged. Only an OrderView or an AbstractInvoiceOrBill can enable
	 * the editor.
	 */
	private Object selectedObject;
	/**
	 * Order resolved in createObject and reused by validate and save.
	 */
	private AbstractInvoiceOrBill<?, ?> invoiceOrBill;

	public PaymentEditor() {
		// Stays disabled until a selection with an accepted status arrives.
		setEnabled(false);
	}

	@Override
	final public void selectionChanged(Object selectedObject) {
		this.selectedObject = selectedObject;
		OrderStatus status = null;
		if (selectedObject instanceof OrderView) {
			OrderView orderView = (OrderView) selectedObject;
			status = orderView.status;
		} else if (selectedObject instanceof AbstractInvoiceOrBill<?, ?>) {
			AbstractInvoiceOrBill<?, ?> selectedInvoiceOrBill = (AbstractInvoiceOrBill<?, ?>) selectedObject;
			status = selectedInvoiceOrBill.getOrderStatus();
		}
		// A selection of any other type leaves status null and so disables the editor.
		setEnabled(status != null && accept(status));
	}

	@SuppressWarnings("unchecked")
	public AbstractInvoiceOrBill<?, ?> getSelectedOrder() {
		if (selectedObject instanceof OrderView) {
			OrderView orderView = (OrderView) selectedObject;
			// An OrderView carries only the order type and id, so the full order is loaded by its
			// class and id.
			return (AbstractInvoiceOrBill<?, ?>) Backend.read(orderView.orderType.getClazz(), orderView.id);
		} else if (selectedObject instanceof AbstractInvoiceOrBill<?, ?>) {
			return (AbstractInvoiceOrBill<?, ?>) selectedObject;
		}
		throw new IllegalArgumentException(selectedObject.toString()); 
	}
	
	/**
	 * Subclasses can override this to change which statuses allow a payment; by default open and
	 * partly paid.
	 */
	protected boolean accept(OrderStatus status) {
		return status == OrderStatus.open || status == OrderStatus.partly;
	}

	@Override
	protected PaymentEditModel createObject() {
		invoiceOrBill = getSelectedOrder();

		PaymentEditModel editModel = new PaymentEditModel();
		editModel.number = invoiceOrBill.number;
		editModel.date = LocalDate.now();
		editModel.person = invoiceOrBill.getPerson();
		editModel.value = invoiceOrBill.value;
		// The amount starts as the whole open value, so accepting the form unchanged settles the
		// order completely.
		editModel.amount = editModel.valueOpen = invoiceOrBill.getValueOpen();
		return editModel;
	}

	@Override
	protected Form<PaymentEditModel> createForm() {
		Form<PaymentEditModel> form = new Form<PaymentEditModel>(2);

		form.line(Form.readonly(PaymentEditModel.$.number), PaymentEditModel.$.date);
		form.line(Form.readonly(PaymentEditModel.$.person));
		form.line(new MoneyFormElement(PaymentEditModel.$.value, false), new MoneyFormElement(PaymentEditModel.$.valueOpen, false));
		form.line(new MoneyFormElement(PaymentEditModel.$.amount, true), new ComboBoxFormElement<>(PaymentEditModel.$.account, Account.get().liquide()));
		form.line(PaymentEditModel.$.description);

		return form;
	}

	@Override
	protected void validate(PaymentEditModel payment, List<ValidationMessage> validationMessages) {
		if (payment.account != null) {
			// The chosen account must use the same currency as the order.
			if (!StringUtils.equals(payment.account.currency, invoiceOrBill.currency)) {
				validationMessages.add(Validation.createInvalidValidationMessage(PaymentEditModel.$.account));
			}
		}
		if (payment.amount != null) {
			// The amount must lie between zero and the open value inclusive. With 100.00 open,
			// 100.00 passes, while 100.01 or -0.01 are marked invalid.
			if (payment.amount.signum() < 0 || payment.amount.compareTo(invoiceOrBill.getValueOpen()) > 0) {
				validationMessages.add(Validation.createInvalidValidationMessage(PaymentEditModel.$.amount));
			}

		}
	}

	@Override
	protected Void save(PaymentEditModel editModel) {
		return Backend.execute(new PaymentTransaction(editModel.account, editModel.date, editModel.description,
				invoiceOrBill, editModel.amount));
	}

	public static class PaymentEditModel {

		public static final PaymentEditModel $ = Keys.of(PaymentEditModel.class);

		@Size(32)
		public String number;

		public LocalDate date;

		public PersonView person;

		@Decimal(2)
		public BigDecimal value;

		@Decimal(2)
		public BigDecimal valueOpen;

		@Decimal(2)
		public BigDecimal amount;

		@NotEmpty
		public Account account;

		@Size(255)
		public String description;
	}
}
