/*
 * Represents a supplier's bill inside the shared invoice-or-bill logic of AbstractInvoiceOrBill.
 * It fills the hooks of that base class with Bill's own key objects, the supplier as the person,
 * the bill booking types and the aufwand and vorsteuer accounts. Bills have no editor, so the
 * actions they offer are payment and the cancel action defined in Invoice. Related orders are
 * looked up among purchases and intakes.
 */
package lish.model.purchase;

import java.util.ArrayList;

import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.frontend.finance.PaymentEditor;
import lish.frontend.order.AbstractOrderEditor;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Invoice;

import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;

/**
 * Bill of a supplier, for a purchase or (without purchase) for an expense.
 */
public class Bill extends AbstractInvoiceOrBill<Bill, BillPosition> {

	public static final Bill $ = Keys.of(Bill.class);

	public PersonView supplier;

	/**
	 * The base class works with properties through this key object, so it must be Bill's own $.
	 */
	@Override
	public Bill getKeys() {
		return $;
	}

	@Override
	public BillPosition getPositionKeys() {
		return BillPosition.$;
	}

	/**
	 * The status key is inherited from the base class.
	 */
	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public PersonView getPerson() {
		return supplier;
	}

	@Override
	public void setPerson(PersonView person) {
		this.supplier = person;
	}

	@Override
	public Criteria getPersonCriteria() {
		// Builds the same condition as Person.SUPPLIER, so only suppliers can be chosen.
		return By.field(Person.$.isSupplier, Boolean.TRUE);
	}

	@Override
	public AccountTrx.AccountTrxType getAccountTrxType() {
		// These bill types keep bookings apart from the invoice, invoiceVat and invoicePayment
		// types that Invoice returns.
		return AccountTrx.AccountTrxType.bill;
	}

	@Override
	public AccountTrx.AccountTrxType getVatAccountTrxType() {
		return AccountTrx.AccountTrxType.billVat;
	}

	@Override
	public AccountTrx.AccountTrxType getPaymentAccountTrxType() {
		return AccountTrx.AccountTrxType.billPayment;
	}

	@Override
	public Account getAccountArticles() {
		// Articles book to aufwandArtikel, services to aufwandDienstleistungen and VAT to
		// vorsteuer from Account.get(); Invoice uses the erloese and umsatzsteuer accounts
		// instead.
		return Account.get().aufwandArtikel;
	}

	@Override
	public Account getAccountServices() {
		return Account.get().aufwandDienstleistungen;
	}

	@Override
	public Account getAccountVat() {
		return Account.get().vorsteuer;
	}

	/**
	 * Bills are not edited once they are created and booked; they are paid or cancelled.
	 */
	@Override
	public AbstractOrderEditor<Bill, BillPosition> createEditor() {
		return null;
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		// PaymentEditor is added after the base actions.
		actions.add(new PaymentEditor());
	}

	@Override
	public void getDetailActions(ActionGroup actions) {
		super.getDetailActions(actions);
		// Reuses the invoice cancel action, which takes any AbstractInvoiceOrBill and is offered
		// only while the status is open.
		actions.add(new Invoice.InvoiceCancelAction());
	}

	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		// The base helper searches Purchase and Intake for orders related to this bill.
		loadRelatedOrders(relatedOrders, Purchase.class, Intake.class);
	}
}
