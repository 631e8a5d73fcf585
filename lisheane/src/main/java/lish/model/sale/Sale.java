/*
 * Models a customer sale: its type and status, payment settings, invoiced and paid totals, and
 * transient editor state such as deliveries, discount, account choice and return stock. The
 * boolean methods are named in Visible and Enabled annotations and read the transient flags and
 * the payment type. fromOffer builds a new open sale from an offer, addBundlePartPositions expands
 * bundle articles into part rows, and loadProgress merges delivered and invoiced quantities loaded
 * from the backend. The nested actions cancel an open sale together with its open deliveries, or
 * start delivery processing, which only delivery-type sales allow.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lish.backend.common.NextNumberTransaction;
import lish.backend.order.EmailLoader;
import lish.backend.order.OrderLoader;
import lish.backend.order.SalePositionProgressLoader;
import lish.frontend.order.OrderBasePage;
import lish.frontend.order.OrderEditor;
import lish.frontend.sale.InvoiceCreator;
import lish.frontend.sale.SaleConfirmationCreator;
import lish.frontend.sale.SaleEditor;
import lish.frontend.stock.ProcessSaleDeliveryEditor;
import lish.frontend.stock.ReturnCreator;
import lish.model.article.Article;
import lish.model.article.ArticlePart;
import lish.model.common.Numbering;
import lish.model.finance.Account;
import lish.model.finance.Discount;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderRef;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;

public class Sale extends Order<Sale, SalePosition> implements Validation {
	
	public static final Sale $ = Keys.of(Sale.class);
	
	public static final LocalDate UNSET_DATE = LocalDate.of(2000, 1, 1);
	
	public static enum SaleStatus {
		draft, open, processing, partly, closed, cancelled
	}

	public static enum SaleType {
		delivery,
		direct,
		project,
		service;
	}
	
	/**
	 * The default is delivery; only delivery sales show delivery fields and can enable
	 * ProcessSaleDeliveryAction.
	 */
	public SaleType saleType = SaleType.delivery;

	@NotEmpty
	public SaleStatus status = SaleStatus.open;

	public PersonView customer; // Auftraggeber
	
	@Comment("Das Enddatum eines Projekts oder eines Verleihs")
	public LocalDate toDate;
	
	@Comment("Nur für Abschlussrechnung, es können weitere Teilrechnungen oder Rechnung zu Lieferungen existieren")
	public OrderRef.InvoiceRef invoice;
	
	@Decimal(2) @Enabled("false") @Visible("!isDraft") @NotEmpty(zeroAllowed=true)
	@Comment("Vorberechneter Wert, damit nicht jedesmal die vorhandenen Rechnungen gesucht werden müssen. Berechnung über SaleInvoiceValuesUpdateTransaction")
	public BigDecimal valueInvoiced = BigDecimal.ZERO;
	@Decimal(2) @Enabled("false") @Visible("!isDraft") @NotEmpty(zeroAllowed=true)
	public BigDecimal valuePaid = BigDecimal.ZERO;
	
	// Kann nur gewechselt werden, solange es keine Rechnung gibt
	@Enabled("!hasInvoice")
	public Person.PaymentType paymentType = Person.PaymentType.invoice;

	@Size(1023)
	@Visible("hasPayment")
	@Comment("Leer bedeutet dass die Auftragsadresse verwendet werden soll")
	public String invAddress;
	
	@Visible("createOpenInvoice")
	@Comment("Der englisch korrekte Begriff wäre paymentTerm")
	public Integer paymentInDays;

	@Comment("Ermittelt in SaleEditor.initializeObject")
	public transient boolean hasInvoice; // convenience
	@Comment("Ermittelt in SaleEditor.initializeObject")
	public transient boolean hasPaidInvoice; // convenience
	
	@Comment("Ermittelt in SaleEditor.initializeObject")
	public transient boolean hasExactOpenInvoice; // convenience
	
	@Comment("Alle zu diesem Auftrag vorhandenen Lieferungen")
	public transient List<Delivery> deliveries;
	
	@Comment("Die einzige oder die vom Benutzer ausgewählte Lieferung")
	@Visible("hasDelivery")
	public transient Delivery delivery;
	
	@Visible("createOpenInvoice")
	public transient Discount discount;
	
	@Visible("accountVisible") @Enabled("accountEnabled")
	public transient Selection<Account> account;
	
	@Comment("Bei einer Retournierung: Wohin sollen die Artikel zurückgelegt werden")
	public transient Stock.StockRef toStock;
	
	@Override
	public Sale getKeys() {
		return $;
	}
	
	@Override
	public SalePosition getPositionKeys() {
		return SalePosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public OrderStatus getOrderStatus() {
		// On the key object this returns a method key; on a real sale the SaleStatus is mapped to
		// the generic OrderStatus.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "orderStatus");
		} else {
			return OrderStatus.get(status);
		}
	}
	
	@Override
	public void setOrderStatus(OrderStatus status) {
		// The reverse mapping goes through MAP_SALE_STATUS, so the generic status is turned back
		// into a SaleStatus value.
		this.status = OrderStatus.set(status, OrderStatus.MAP_SALE_STATUS);
	}
	
	@Override
	public PersonView getPerson() {
		return customer;
	}

	@Override
	public void setPerson(PersonView person) {
		// Choosing a customer also takes over the customer's tariff; setting null keeps the
		// previous tariff.
		this.customer = person;
		if (customer != null) {
			tariff = customer.tariff;
		}
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}
	
	public boolean hasInvoice() {
		return hasInvoice;
	}
	
	public boolean createOpenInvoice() {
		// True only for invoice payment while neither an invoice nor a paid invoice exists; it
		// shows paymentInDays and discount.
		return paymentType == Person.PaymentType.invoice && !hasInvoice && !hasPaidInvoice;
	}
	
	public boolean paidVisible() {
		// Shown for non-draft invoice sales when no invoice of either kind exists yet, or when
		// hasExactOpenInvoice is set; for example a draft, or a sale with a paid invoice and no
		// exact open one, hides it.
		return !isDraft() && paymentType == Person.PaymentType.invoice && (
				(!hasInvoice() && !hasPaidInvoice) || hasExactOpenInvoice
			);
	}

	@Override
	public List<ValidationMessage> validate() {
		// Only checkout sales with a positive total need an account, and its currency must equal
		// the sale currency; a sale in one currency with an account in another yields an
		// invalid-value message on account.
		ArrayList<ValidationMessage> validationMessages = new ArrayList<>();
		if (doCreatePayment()) {
			Validation.validateNotEmpty(this, validationMessages, $.account);
			if (account != null &&  account.selectedValue != null) {
				if (!StringUtils.equals(account.selectedValue.currency, this.currency)) {
					validationMessages.add(Validation.createInvalidValidationMessage($.account));
				}
			}
		}
		return validationMessages;
	}
	
	@Visible("hasManyDeliveries")
	public Selection<Delivery> getDeliverySelection() {
		if (Keys.isKeyObject(this)) {
			// The key variant names deliveries and delivery as the properties the selection is
			// built from.
			return Keys.methodOf(this, "deliverySelection", $.deliveries, $.delivery);
		} else {
			return new Selection<>(delivery, deliveries);
		}
	}

	public void setDeliverySelection(Selection<Delivery> selection) {
		// Only the chosen delivery is kept; the list of deliveries is not changed.
		this.delivery = selection.selectedValue;
	}
	
	@Visible("hasDelivery")
	public String getDeliveryAddress() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "deliveryAddress");
		} else {
			// One delivery gives its address. With several, the common address is returned if all
			// are equal, otherwise "many"; for example A, A gives A while A, A, B gives "many". A
			// null or empty list gives null.
			if (deliveries != null && !deliveries.isEmpty()) {
				if (deliveries.size() == 1) {
					return deliveries.get(0).address;
				} else {
					String address = null;
					for (Delivery delivery : deliveries) {
						if (address == null) {
							address = delivery.address;
						} else if (!StringUtils.equals(address, delivery.address)) {
							return "many";
						}
					}
					return address;
				}
			} else {
				return null;
			}
		}
	}
	
	public boolean hasDelivery() {
		return saleType == SaleType.delivery;
	}
	
	public boolean hasManyDeliveries() {
		// More than one delivery on a delivery sale makes the delivery selection visible.
		return hasDelivery() && deliveries != null && deliveries.size() > 1;
	}
	
	public boolean isDraft() {
		return this.status == SaleStatus.draft;
	}
	
	public boolean hasPayment() {
		return paymentType != Person.PaymentType.batch;
	}
	
	public boolean doCreatePayment() {
		// The total including VAT comes from calcOrderValues; a zero or negative total creates no
		// payment, so no account is then required.
		return paymentType == Person.PaymentType.checkout &&
				calcOrderValues().valueInclVat().signum() > 0;
	}

	public boolean accountVisible() {
		return paymentType == Person.PaymentType.invoice || paymentType == Person.PaymentType.checkout || paymentType == Person.PaymentType.prepayment;
	}

	public boolean accountEnabled() {
		// The account field is only editable when there is more than one candidate account; for
		// other payment types it is always disabled.
		if (paymentType == Person.PaymentType.checkout) {
			return Account.get().cashAccounts().size() > 1;
		} else if (paymentType == Person.PaymentType.invoice) {
			return Account.get().invoiceBankAccounts().size() > 1;
		} else {
			return false;
		}
	}
	
	public static Sale fromOffer(Offer offer) {
		Sale sale = new Sale();

		// Common order fields are copied from the offer first, then type, status, a new number
		// from the sale numbering and today's date are set.
		sale.from(offer);
		
		sale.saleType = offer.saleType;
		sale.status = SaleStatus.open;
		sale.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.sale));
		sale.date = LocalDate.now();

		// Each offer row becomes a new sale row in the same order, linked to the new sale.
		for (OfferPosition offerPosition : offer.positions) {
			SalePosition salePosition = new SalePosition();
			salePosition.sale = sale;
			salePosition.copy(offerPosition);
			sale.positions.add(salePosition);
		}

		return sale;
	}

	@Override
	protected void updatePositionValues(BigDecimal reductionFactor) {
		// Each row recomputes its stored value with the same reduction factor.
		this.positions.forEach(p -> p.updateValue(reductionFactor));
	}
	
	public void removeEmptyPosition() {
		// Only a project sale whose single row is an article row without an article loses that
		// row; the list becomes empty.
		if (saleType == SaleType.project) {
			if (positions.size() == 1) {
				SalePosition salePosition = positions.get(0);
				if (salePosition.type == Position.PositionType.article && salePosition.article == null) {
					positions.clear();
				}
			}
		}
	}
	
	public void addBundlePartPositions() {
		// Part rows directly after a bundle row are kept by jumping over them; any other part row
		// is removed and i is decremented so the next row, now at the same index, is still
		// checked. A bundle without following parts gets one row per part inserted after it. For
		// example rows [B, X] with B made of P1 and P2 become [B, P1, P2, X], and the loop
		// continues at X.
		for (int i = 0; i < this.positions.size(); i++) {
			SalePosition position =  this.positions.get(i);
			if (position.type == Position.PositionType.articlePart) {
				this.positions.remove(position);
				i--;
			} else if (position.getArticle() != null) {
				Article article = position.getArticle().getArticle();
				boolean isBundle = article.isBundle();
				if (isBundle) {
					boolean partsAlreadyExist = false;
					{
						int j = i + 1;
						while (j < this.positions.size() && this.positions.get(j).type == Position.PositionType.articlePart) {
							j++;
							partsAlreadyExist = true;
						}
						if (partsAlreadyExist) {
							// continue after the last existing part
							i = j - 1;
						}
					}
					
					if (!partsAlreadyExist) {
						for (int k = 0; k < article.parts.size(); k++) {
							ArticlePart part = article.parts.get(k);
							// The part row starts as a clone of the bundle row and then gets the
							// part article, type articlePart, quantity and no price.
							SalePosition newPosition = CloneHelper.clone(position);
							
							Article partArticle = ViewUtils.viewed(part.part);
							newPosition.setArticle(partArticle, part.qty);
							newPosition.type = Position.PositionType.articlePart;
							newPosition.price = null;
							newPosition.qty = part.qty;
							if (partArticle.articleBase.isArticle()) {
								// Stock availability is only queried for parts that are real
								// articles.
								newPosition.availableQty = Backend.execute(new OrderEditor.StockAvailableTransaction(newPosition.article, position.getOrder()), true);
							}
							this.positions.add(i + k + 1, newPosition);
						}
						// Skips the rows just inserted so they are not treated as stray parts and
						// removed.
						i += article.parts.size();
					}
				}
			}
		}
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);

		actions.add(new SaleConfirmationCreator());
		actions.add(new ProcessSaleDeliveryAction());
		actions.add(new InvoiceCreator());
	}

	@Override
	public void getDetailActions(ActionGroup actions) {
		if (status == SaleStatus.closed) {
			// Returns are offered only for closed sales. For a delivery sale the action is enabled
			// only when exactly one related delivery exists and it is closed; direct sales keep
			// the given state and all other types are disabled.
			actions.add(new ReturnCreator() {
				@Override
				public void setEnabled(boolean enabled) {
					if (saleType == SaleType.delivery) {
						List<OrderView> relatedOrders = getRelatedOrders();
						List<OrderView> deliveries = relatedOrders.stream().filter(o -> o.orderType == OrderView.OrderType.Delivery).toList();
						super.setEnabled(deliveries.size() == 1 && deliveries.get(0).status == OrderStatus.closed);
					} else if (saleType == SaleType.direct) {
						super.setEnabled(enabled);
					} else {
						super.setEnabled(false);
					}
				}
			});
		}
		// Non-draft sales get the cancel action, drafts the delete action instead.
		if (this.status != SaleStatus.draft) {
			actions.add(new SaleCancelAction());
		} else {
			actions.add(new OrderBase.OrderDeleteAction());
		}
	}
	
	@Override
	public SaleEditor createEditor() {
		return new SaleEditor();
	}
	
	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		// Deliveries, invoices and emails are loaded from the backend; the raw casts let their
		// result lists be added to the OrderView list.
		relatedOrders.addAll((Collection) Backend.execute(new OrderLoader(Delivery.class, this)));
		relatedOrders.addAll((Collection) Backend.execute(new OrderLoader(Invoice.class, this)));
		relatedOrders.addAll((Collection) Backend.execute(new EmailLoader(this)));
	}
	
	public void loadProgress() {
		// Each row takes the delivered and invoiced quantities from the progress entry with its
		// id; rows without an entry keep their current values. Each row searches the whole
		// progress list.
		List<PositionQtyView> salePositionProgresses = Backend.execute(new SalePositionProgressLoader(this));
		for (SalePosition position : positions) {
			Optional<PositionQtyView> progressOptional = salePositionProgresses.stream().filter(p -> p.positionId.equals(position.id)).findFirst();
			progressOptional.ifPresent(progress -> {
				position.qtyDelivered = progress.qtyDelivered;
				position.qtyInvoiced = progress.qtyInvoiced;
			});
		}
	}
	
	public static Selection<Account> getAccountSelection(Person.PaymentType paymentType) {
		List<Account> accounts;
		if (paymentType == Person.PaymentType.checkout) {
			accounts = Account.get().cashAccounts();
		} else {
			accounts = Account.get().invoiceBankAccounts();
		}
		// Checkout uses cash accounts, every other payment type the bank accounts for invoices;
		// the first account is preselected, or none when the list is empty.
		return new Selection<>(accounts.isEmpty() ? null : accounts.get(0), accounts);
	}
	
	// ID Class
	public static class SaleId implements View<Sale> {
		public Integer id;
		public String number;
		public LocalDate date;
		
		public SaleId() {}
		
		/**
		 * Copies id, number and date from the given sale.
		 */
		public SaleId(Sale order) {
			this.id = order.id;
			this.number = order.number;
			this.date = order.date;
		}
	}
	
	// Actions
	
	@Deprecated
	public static class SaleConfirmAction extends OrderBasePage.OrderAction<Sale> {
	
		@Override
		public boolean accept(OrderStatus status) {
			return status == OrderStatus.draft;
		}
		
		@Override
		public void run() {
			// Sets the selected draft to open, saves it through the editor transaction and hands
			// the stored result to the finished listener.
			Sale sale = getSelectedObject();
			sale.status = SaleStatus.open;
			sale = Backend.execute(new SaleEditor.SaleEditorTransaction(sale));
			getFinishedListener().accept(sale);;
		}
	}
	
	public static class SaleCancelAction extends OrderBasePage.OrderAction<Sale> {
	
		@Override
		public void run() {
			// The cancel runs as one backend transaction; the listener receives the sale as
			// re-read after the update.
			Sale sale = Backend.execute(new SaleCancelTransaction(getSelectedObject()));
			getFinishedListener().accept(sale);;
		}
		
		@Override
		public boolean accept(OrderStatus status) {
			return status == OrderStatus.open;
		}
		
		public static record SaleCancelTransaction(Sale sale) implements Transaction<Sale> {
	
			
			@Override
			public Sale execute() {
				// The stored sale is read again, so its current status decides. A sale that is
				// already cancelled is returned unchanged, any status other than open throws, and
				// an open sale first gets its open deliveries cancelled and then is cancelled
				// itself.
				Sale sale = repository().read(Sale.class, this.sale.id);
				if (sale.status == SaleStatus.cancelled) {
					return sale;
				} else if (sale.status != SaleStatus.open) {
					throw new IllegalStateException("Verkauf muss Status 'offen' haben, nicht: " + sale.status);
				} else {
					List<Delivery> openDeliveries = repository().find(Delivery.class, By.field(Delivery.$.sale, sale).and(By.field(Delivery.$.status, Delivery.DeliveryStatus.open)));
					for (Delivery delivery : openDeliveries) {
						delivery.status = Delivery.DeliveryStatus.cancelled;
						repository().update(delivery);
					}
					
					sale.status = SaleStatus.cancelled;
					repository().update(sale);
					
					return repository().read(Sale.class, this.sale.id);
				}
			}
		}

	}
	
	public static class ProcessSaleDeliveryAction extends OrderBasePage.OrderAction<Sale> {
		
		@Override
		public void run() {
			// Opens the delivery editor; when it finishes, the sale of the processed delivery goes
			// to the finished listener.
			new ProcessSaleDeliveryEditor(getSelectedObject()).run(delivery -> getFinishedListener().accept(delivery.sale));
		}

		@Override
		public boolean accept(OrderStatus status) {
			// Delivery processing is offered while the sale is open, processing or partly done.
			return status == OrderStatus.open || status == OrderStatus.processing || status == OrderStatus.partly;
		}
		
		@Override
		protected void updateEnabled(Object object) {
			// Works for a full Sale and for an OrderView list row; anything that is not a delivery
			// sale is disabled regardless of its status.
			if ((object instanceof Sale sale && sale.saleType == SaleType.delivery)
					|| (object instanceof OrderView orderView && orderView.saleType == SaleType.delivery)
					) {
				super.updateEnabled(object);
			} else {
				super.setEnabled(false);
			}
		}
	}
}
