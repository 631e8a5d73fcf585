/*
 * Builds the header and payment fields of a sale order form, choosing which fields are editable,
 * required or read-only from the sale type and status given to the constructor.
 * buildGroupBaseEditable lays out three lines: customer, delivery, department, date and status;
 * then email, delivery stock and date, payment type and account; then the customer, delivery and
 * invoice addresses. Dependencies copy values from the chosen person into payment type, tariff,
 * email and payment days, and derive the account from the payment type. createStatusElement
 * decides which order statuses can be chosen, and buildTotals adds a payment line with payment
 * days and discount.
 */
package lish.frontend.sale;

import java.util.List;
import java.util.Objects;

import lish.LisheaneAuthentication;
import lish.frontend.order.OrderAddressFormElement;
import lish.frontend.order.OrderBaseForm;
import lish.frontend.order.OrderForm;
import lish.frontend.order.PersonFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.StockFormElement;
import lish.model.admin.Settings;
import lish.model.article.Tariff;
import lish.model.finance.Discount;
import lish.model.order.OrderStatus;
import lish.model.person.Person;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ActionFormElement;
import org.minimalj.frontend.form.element.CodeFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.IntegerFormElement;
import org.minimalj.frontend.form.element.SelectionFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Selection;
import org.minimalj.util.resources.Resources;

public class SaleForm extends OrderForm<Sale, SalePosition> {
	/**
	 * Status choices for createStatusElement: the two STATUS_NEW lists serve new or draft delivery
	 * and service sales, the other two serve existing service and project sales.
	 */
	private static final List<OrderStatus> STATUS_NEW = List.of(
			OrderStatus.draft,
			OrderStatus.open);
	private static final List<OrderStatus> STATUS_NEW_SERVICE = List.of(
			OrderStatus.draft,
			OrderStatus.open,
			OrderStatus.processing, 
			OrderStatus.closed);
	private static final List<OrderStatus> STATUS_SERVICE = List.of(
			OrderStatus.open,
			OrderStatus.processing, 
			OrderStatus.closed);
	private static final List<OrderStatus> STATUS_PROJECT = List.of(
			OrderStatus.open, 
			OrderStatus.closed);
	
	private final boolean isNew;
	private final Sale.SaleType saleType;
	/**
	 * Not null-checked, unlike saleType; a null status counts as neither open, draft nor closed.
	 */
	private final Sale.SaleStatus saleStatus;
	/**
	 * Passed to the StockFormElement of delivery sales when more than one stock is available.
	 */
	private final Runnable updateQtyAvailable;

	public SaleForm(boolean isNew, Sale.SaleType saleType, Sale.SaleStatus saleStatus, Runnable updateQtyAvailable) {
		super(Sale.$, true);
		this.isNew = isNew;
		this.saleType = Objects.requireNonNull(saleType);
		this.saleStatus = saleStatus;
		this.updateQtyAvailable = updateQtyAvailable;
	}

	@Override
	protected boolean isDirect() {
		return saleType == Sale.SaleType.direct;
	}
	
	@Override
	public void buildGroupBaseEditable() {
		FormElementList b = new FormElementList();
		
		// Person, department and date stay editable only for new, open or draft sales; otherwise
		// they are shown read-only.
		boolean changeable = isNew || saleStatus == Sale.SaleStatus.open || saleStatus == Sale.SaleStatus.draft;
		if (changeable) {
			personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), person -> personChanged(person));
			// A person is required for every sale type except direct.
			Object personNotEmptyFormElement = Form.notEmpty(personFormElement, saleType != Sale.SaleType.direct);
			b.add(personNotEmptyFormElement, 3);
			b.add(new ActionFormElement(new OrderBaseForm.NewPersonAction()));

			// These fire when the person changes; with no person (or no person payment type) the
			// sale keeps its current value, except email, which is cleared to null.
			addDependency($.getPerson(), (person, sale) -> person != null && person.paymentType != null ? person.paymentType : sale.paymentType, $.paymentType);
			addDependency($.getPerson(), (person, sale) -> person != null ? person.tariff : sale.tariff, $.tariff);
			addDependency($.getPerson(), (person, sale) -> person != null ? person.getEmail() : null, $.email);
			addDependency($.getPerson(), (person, sale) -> person != null ? person.getPaymentInDays() : sale.paymentInDays, $.paymentInDays);
		} else {
			b.add(new TextFormElement($.getPerson()), 4);
		}

		SelectionFormElement<?> deliverySelectionFormElement = new SelectionFormElement<>($.getDeliverySelection());
		b.add(deliverySelectionFormElement, 2);
		
		// Each branch below adds three cells after this, so the status element lands in the same
		// column whether the sale is changeable or not.
		b.add("", 2);
		
		if (changeable) {
			if (LisheaneAuthentication.getDepartments().size() > 1) {
				b.add(new CodeFormElement($.department, ComboBoxFormElement.NO_NULL_STRING));
			} else {
				b.add("");
			}
			b.add("");
			
			b.add($.date);
		} else {
			b.add(LisheaneAuthentication.getDepartments().size() > 1 ? Form.readonly($.department) : "");
			b.add("");
			b.add(Form.readonly($.date));
		}

		b.add(createStatusElement());

		line(b.toArray());
		b = new FormElementList();
		b.add($.email, 3);
		b.add("");
		
		// The delivery block is padded to four more entries than this count, so the payment fields
		// start at the same place for every sale type; a non-delivery sale gets four blanks.
		int elementCountBeforeDelivery = b.size();
		
		if (saleType == Sale.SaleType.delivery) {
			if (Stock.moreThanOneAvailable()) {
				b.add(new StockFormElement(Sale.$.delivery.fromStock, updateQtyAvailable), 2);
			}
			b.add($.delivery.date);
			if (Boolean.TRUE.equals(Settings.get().deliveryDateWithTime)) {
				b.add($.delivery.time);
			}

			// Keeps $.delivery in step with the delivery selection.
			this.addDependency($.getDeliverySelection(), $.delivery);
		}

		while (b.size() < elementCountBeforeDelivery + 4) {
			b.add("");
		}

		if (saleType != Sale.SaleType.project) {
			List<Person.PaymentType> paymentTypes;
			// Closed sales are limited to checkout, invoice and batch; all other statuses offer
			// every PaymentType value.
			if (saleStatus != Sale.SaleStatus.closed) {
				paymentTypes = EnumUtils.valueList(Person.PaymentType.class);
			} else {
				paymentTypes = List.of(Person.PaymentType.checkout, Person.PaymentType.invoice, Person.PaymentType.batch);
			}
			ComboBoxFormElement<Person.PaymentType> paymentTypeComboBoxFormElement = new ComboBoxFormElement<Person.PaymentType>($.paymentType, paymentTypes, "-");
			b.add(paymentTypeComboBoxFormElement, 2);
			b.add($.account, 2);
			// Each payment type change replaces the account with the selection
			// Sale.getAccountSelection gives for that type.
			addDependency($.paymentType, (paymentType, sale) -> Sale.getAccountSelection(paymentType), $.account);	
		} else {
			b.add("", 4);
		}
		line(b.toArray());
				
		b = new FormElementList();
		addressFormElement = new OrderAddressFormElement($.address);
		// The address is required only for non-direct sales when the saleCustomerAddressNotEmpty
		// setting is on; the same flag drives both the element and the notEmpty wrapper.
		boolean addressNotEmpty = saleType != Sale.SaleType.direct && Settings.get().saleCustomerAddressNotEmpty;
		addressFormElement.setAddressNotEmpty(addressNotEmpty);
		b.add(Form.notEmpty(addressFormElement, addressNotEmpty));
		
		if (saleType == Sale.SaleType.delivery) {
			// Anonymous subclass only to give the delivery address its own caption.
			delAddressFormElement = new OrderAddressFormElement($.delivery.address, true) {
				@Override
				public String getCaption() {
					return "Lieferadresse";
				};
			};
			b.add(delAddressFormElement);
		} else {
			b.add("");
		}
		invAddressFormElement = new OrderAddressFormElement($.invAddress, true);
		b.add(invAddressFormElement);
		
		line(b.toArray());	
	}

	@Override
	protected Object createStatusElement() {
		if (saleStatus == Sale.SaleStatus.closed) {
			// keine Änderung des Sales möglich
			return new TextFormElement($.getOrderStatus());
		}
		
		// New and draft sales get a choice only when the create setting is not startDraft, and
		// only for service or delivery types; every other case falls through to the read-only
		// status below. With proposeNothing an empty entry is offered and notEmpty forces the user
		// to pick one.
		if (isNew || saleStatus == Sale.SaleStatus.draft) {
			// 'neues Sales'
			if (Settings.get().saleCreateStatus != Settings.OrderCreateStatus.startDraft) {
				boolean includeEmptyString = Settings.get().saleCreateStatus == Settings.OrderCreateStatus.proposeNothing;
	 			String nullString = includeEmptyString ? "" : ComboBoxFormElement.NO_NULL_STRING;
	
	 			ComboBoxFormElement<OrderStatus> comboBoxFormElement = null;
	 			if (saleType == Sale.SaleType.service) {
	 				comboBoxFormElement = new ComboBoxFormElement<OrderStatus>($.getOrderStatus(), STATUS_NEW_SERVICE, nullString);
	 			} else if (saleType == Sale.SaleType.delivery) {
	 				comboBoxFormElement = new ComboBoxFormElement<OrderStatus>($.getOrderStatus(), STATUS_NEW, nullString);
	 			}
				if (comboBoxFormElement != null) {
					return includeEmptyString ? Form.notEmpty(comboBoxFormElement) : comboBoxFormElement;
				}
			}
		} else {
			// Existing open or processing sales: only service and project types may change status;
			// delivery and direct sales show it read-only.
			if (saleType == Sale.SaleType.service) {
				return new ComboBoxFormElement<OrderStatus>($.getOrderStatus(), STATUS_SERVICE, ComboBoxFormElement.NO_NULL_STRING);
			} else if (saleType == Sale.SaleType.project) {
				return new ComboBoxFormElement<OrderStatus>($.getOrderStatus(), STATUS_PROJECT, ComboBoxFormElement.NO_NULL_STRING);
			}
		}
		return Form.readonly($.getOrderStatus());
	}
	
	@Override
	protected void buildTotals() {
		super.buildTotals();
			
		group("payment");
		
		LisheaneForm.LisheaneCodeFormElement<Discount> discount = new LisheaneForm.LisheaneCodeFormElement<Discount>($.discount, ComboBoxFormElement.NO_NULL_STRING);
		IntegerFormElement paymentInDays = new IntegerFormElement($.paymentInDays, true);
		LisheaneFrontend.setPlaceHolder(paymentInDays.getComponent(), Resources.getString("paymentInDays.placeHolder"));
		
		// Twelve cells: eight blanks, then payment days, then the discount spanning three columns.
		line("", "", "", "", "", "", "", "", paymentInDays, discount, discount, discount);
	}
}
