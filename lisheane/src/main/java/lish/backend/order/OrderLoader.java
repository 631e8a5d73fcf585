/*
 * Loads lightweight OrderView rows for one order type, chosen by an OrderFilter that may also
 * carry a person or a reference order. loadOrders first collects the key fields to show, depending
 * on which order subtypes the type's key object belongs to. On a SqlRepository it builds one
 * SELECT over those columns, joining WHERE fragments with a positional argument list that must
 * stay in step with them. On any other repository it reads whole entities and copies the same
 * fields into views.
 */
package lish.backend.order;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.model.admin.Department;
import lish.model.common.Dbo;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.PositionBase;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.properties.Properties;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;

/**
 * Runs as a Transaction, so the repository is reached through repository(). The filter is fixed at
 * construction, and execute reads its orderType to pick the entity class.
 */
@Comment("Laden aller Arten von Order entsprechend dem OrderFilter")
public class OrderLoader<O extends OrderBase<?, ?>> implements Transaction<List<OrderView>> {
	private static final long serialVersionUID = 1L;

	/**
	 * Decides the order type and all conditions. Its subclass also decides whether a person or a
	 * reference condition is added.
	 */
	private final OrderFilter orderFilter;
	
	public OrderLoader(OrderFilter orderFilter) {
		this.orderFilter = orderFilter;
	}
	
	/**
	 * The ReferenceOrderFilter clears the status filter but keeps the default year of the current
	 * year, so the year window still applies to the linked orders.
	 */
	public OrderLoader(Class<? extends OrderBase<?, ?>> clazz, OrderBase<?, ?> reference) {
		this.orderFilter = new ReferenceOrderFilter(clazz, reference);
	}

	public Person getPerson() {
		// Null for every other filter kind, which leaves out the person condition in both query
		// paths.
		return orderFilter instanceof PersonOrderFilter ? ((PersonOrderFilter) orderFilter).person : null;
	}
	
	@Override
	public List<OrderView> execute() {
		Class<? extends OrderBase<?, ?>> clazz = orderFilter.orderType.getClazz();
		return loadOrders(clazz);
	}
	
	@SuppressWarnings("unchecked")
	protected List<OrderView> loadOrders(Class<? extends OrderBase<?, ?>> clazz) {
		// Key object of the class. Its fields name the columns in the SQL path, and
		// Keys.getProperty resolves them to properties in the fallback path.
		OrderBase<?, ?> $ = Keys.of(clazz);
		
		// The order of this list is the column order after o.id. In the fallback path each field
		// is copied to the OrderView property of the same name.
		List<Object> fields = new ArrayList<>();
		fields.add($.number);
		fields.add($.getStatusKey());
		fields.add($.lastUpdate);
		fields.add($.date);
		fields.add($.address);
		fields.add($.note);
		
		// These instanceof checks are independent, so a type that matches several of them adds the
		// fields of each.
		if ($ instanceof Order) {
			Order<?, ?> order = (Order<?, ?>) $;
			fields.add(order.getPerson());
			fields.add(order.currency);
			fields.add(order.value);
			fields.add(order.yourReference);
			fields.add(order.ourReference);
		}
		
		if ($ instanceof OrderBase.OrderWithTexts) {
			fields.add(((OrderBase.OrderWithTexts<?>) $).getOrderTexts().subject);
		}
		
		if ($ instanceof AbstractInvoiceOrBill) {
			AbstractInvoiceOrBill<?, ?> invoiceOrBill = (AbstractInvoiceOrBill<?, ?>) $;
			fields.add(invoiceOrBill.valuePaid);
			fields.add(invoiceOrBill.dueDate);
		}
		
		if ($ instanceof Reminder) {
			Reminder reminder = (Reminder) $;
			fields.add(reminder.customer);
			fields.add(reminder.value);
			fields.add(reminder.dunningLevel);
		}

		if ($ instanceof Delivery) {
			Delivery delivery = (Delivery) $;
			fields.add(delivery.user);			
		}
		
		if ($ instanceof Sale) {
			Sale sale = (Sale) $;
			fields.add(sale.saleType);
			fields.add(sale.valueInvoiced);
			fields.add(sale.valuePaid);
		}
		
		if (repository() instanceof SqlRepository) {
			// Placeholders are filled by position, so values must be added in the order the
			// fragments are appended below: person, year, status, sale type, department,
			// reference.
			List<Object> arguments = new ArrayList<>();
			
			String personWhereClause = "";
			Person person = getPerson();
			if (person != null) {
				// The column is resolved from the key object, so it works for any order type that
				// has a person.
				personWhereClause = " AND o." + $($.getPerson()) + " = ? ";
				arguments.add(person.id);
			}
			
			String filterWhereClause = "";
			if (orderFilter != null) {
				if (orderFilter.year != null) {
					// The window reaches one month past the year on each side. For year 2024 it
					// keeps dates from 2023-12-01 (inclusive) to 2025-02-01 (exclusive).
					filterWhereClause += " AND o." + $(Offer.$.date) + " >= ? AND o." + $(Offer.$.date) + " < ?";
					arguments.add(LocalDate.of(orderFilter.year-1, 12, 1));
					arguments.add(LocalDate.of(orderFilter.year+1, 2, 1));
				}
				// notDone is not a stored status. It becomes one '<> ?' condition for each
				// not-done status of this class.
				if (orderFilter.status == OrderStatus.notDone) {
					filterWhereClause += excludeStatus(arguments, OrderStatus.getNotDoneStatusArray(clazz));
				} else if (orderFilter.status != null) {
					arguments.add(orderFilter.status);
					filterWhereClause += " AND o." + $(Offer.$.status) + " = ?";
				}
				// The sale type is ignored for types that are not a Sale, because only Sale has
				// that column.
				if (orderFilter.saleType != null && $ instanceof Sale) {
					filterWhereClause += " AND o." + $(Sale.$.saleType) + " = ?";
					arguments.add(orderFilter.saleType);
				}
				if (orderFilter.department != null) {
					filterWhereClause = filterWhereClause + " AND o." + $($.department) + " = ? ";
					arguments.add(orderFilter.department.id);
				} else {
					// Without a chosen department, only orders of active departments are listed.
					// Each active department adds one '?' and its id, in the same order.
					filterWhereClause = filterWhereClause + " AND o." + $($.department) + " IN (";
					boolean first = true;
					for (Department department : Codes.get(Department.class).stream().filter(Dbo::isActive).toList()) {
						if (!first) {
							filterWhereClause = filterWhereClause + ", ";
						} else {
							first = false;
						}
						filterWhereClause = filterWhereClause + "?";
						arguments.add(department.id);
					}
					filterWhereClause = filterWhereClause + ") ";
				}
			}

			String referenceWhereClause = "";
			// Only a ReferenceOrderFilter supplies a reference. Any other filter leaves this null,
			// and then no branch below matches.
			OrderBase<? extends OrderBase<?, ? extends PositionBase<?,?>>, ? extends PositionBase<?, ? extends OrderBase<?,?>>> reference = orderFilter instanceof ReferenceOrderFilter ? ((ReferenceOrderFilter) orderFilter).reference : null;
			// Each pair of reference type and loaded type adds at most one condition. A pair not
			// listed here adds none and loads the type unrestricted.
			if (reference instanceof Sale) {
				Sale sale = (Sale) reference;
				if ($ instanceof Delivery) {
					referenceWhereClause = " AND o." + $(Delivery.$.sale) + " = ? ";
					arguments.add(sale.id);
				} else if ($ instanceof Invoice) {
					// Keeps invoices that have at least one position pointing to a position of the
					// referenced sale.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(InvoicePosition.class) + " ip, " + $(SalePosition.class) + " sp WHERE ip." + $(InvoicePosition.$.salePosition) + " = sp.id AND sp." + $(SalePosition.$.sale) + " = ? AND ip." + $(InvoicePosition.$.invoice) + " = o.id) ";
					arguments.add(sale.id);
				}
			} else if (reference instanceof Offer) {
				Offer offer = (Offer) reference;
				if ($ instanceof Sale) {
					referenceWhereClause = " AND o.id = ? ";
					// The offer stores the sale it led to, so the match is by that sale's id.
					arguments.add(offer.sale.id);
				} else if ($ instanceof Offer) {
					referenceWhereClause = " AND o.id = ? ";
					// For offers, the loaded offer is the one that replaced the reference.
					arguments.add(offer.replacedBy.id);
				}
			} else if (reference instanceof Delivery) {
				Delivery delivery = (Delivery) reference;
				if ($ instanceof Sale) {
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Delivery.class) + " d WHERE d.id = ? AND d." + $(Delivery.$.sale) + " = o.id) ";
					arguments.add(delivery.id);
				} else if ($ instanceof Invoice) {
					// A delivery without an invoice cannot match any invoice, so the query is
					// skipped and an empty list is returned.
					if (delivery.invoice == null) {
						return List.of();
					}
					referenceWhereClause = " AND o.id = ?";
					arguments.add(delivery.invoice.id);
				}
			} else if (reference instanceof Invoice) {
				Invoice invoice = (Invoice) reference;
				if ($ instanceof Sale) {
					// Keeps sales that own a sale position invoiced by the referenced invoice.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(InvoicePosition.class) + " ip, " + $(SalePosition.class) + " sp WHERE ip." + $(InvoicePosition.$.salePosition) + " = sp.id AND ip." + $(InvoicePosition.$.invoice) + " = ? AND sp." + $(SalePosition.$.sale) + " = o.id) ";
					arguments.add(invoice.id);
				} else if ($ instanceof Delivery) {
					// Keeps deliveries that share a sale position with any position of the
					// referenced invoice.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(DeliveryPosition.class) + " dp, " + $(InvoicePosition.class) + " ip, " + $(SalePosition.class) + " sp WHERE dp." + $(DeliveryPosition.$.salePosition) + " = sp.id AND ip." + $(InvoicePosition.$.salePosition) + " = sp.id AND ip." + $(InvoicePosition.$.invoice) + " = ? AND  dp." + $(DeliveryPosition.$.delivery) + " = o.id) ";
					arguments.add(invoice.id);
				}
			} else if (reference instanceof Purchase) {
				Purchase purchase = (Purchase) reference;
				if ($ instanceof Intake) {
					referenceWhereClause = " AND o." + $(Intake.$.purchase) + " = ? ";
					arguments.add(purchase.id);
				} else if ($ instanceof Bill) {
					// Same as for deliveries: a purchase without a bill yields an empty list
					// without querying.
					if (purchase.bill == null) {
						return List.of();
					}
					referenceWhereClause = " AND o.id = ? ";
					arguments.add(purchase.bill.id);
				}
			} else if (reference instanceof Intake) {
				Intake intake = (Intake) reference;
				if ($ instanceof Purchase) {
					// Keeps the purchase that the referenced intake points to.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Intake.class) + " d WHERE d.id = ? AND d." + $(Intake.$.purchase) + " = o.id) ";
					arguments.add(intake.id);
				}
			} else if (reference instanceof Bill) {
				Bill bill = (Bill) reference;
				if ($ instanceof Purchase) {
					referenceWhereClause = " AND " + $(Purchase.$.bill) + " = ? ";
					arguments.add(bill.id);
				} else if ($ instanceof Intake) {
					// Keeps intakes with a position whose purchase position belongs to a purchase
					// billed by the referenced bill.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(IntakePosition.class) + " ip, " + $(Purchase.class) + " pu, " + $(PurchasePosition.class) + " pp WHERE ip." + $(IntakePosition.$.intake) + " = o.id AND ip." + $(IntakePosition.$.purchasePosition) + " = pp.id AND pp." + $(PurchasePosition.$.purchase) + " = pu.id AND pu." +  $(Purchase.$.bill) + " = ?) ";
					arguments.add(bill.id);
				}
			}

			StringBuilder q = new StringBuilder("SELECT o.id");
			for (Object field : fields) {
				q.append(", o.").append($(field));
			}
			// 1=1 lets every fragment, including empty ones, start with AND.
			q.append(" FROM ").append($(clazz)).append(" o WHERE 1=1 ");
			q.append(personWhereClause).append(filterWhereClause).append(referenceWhereClause);
			// Newest numbers come first.
			q.append("ORDER BY ").append($($.number)).append(" DESC");
			
			// At most 10000 rows are read. orderType is not a column, so it is set on each view
			// afterwards.
			List<OrderView> orderViewList = ((SqlRepository) repository()).find(OrderView.class, q.toString(), 10000, arguments.toArray());
			orderViewList.forEach(view -> view.orderType = OrderView.OrderType.valueOf(clazz));
			return orderViewList;
		}
		
		// On other repositories only the person and year conditions are applied; the status, sale
		// type, department and reference conditions are not.
		Criteria query = By.ALL;
		Person person = getPerson();
		if (person != null) {
			query = query.and(By.field($.getPerson().id, person.id));
		}
		if (orderFilter != null) {
			if (orderFilter.year != null) {
				// Uses the same window as the SQL path, from December of the previous year to the
				// end of January of the next year.
				query = query.and(By.range($.date, LocalDate.of(orderFilter.year-1, 12, 1), LocalDate.of(orderFilter.year+1, 2, 1)));
			}
		}

		// TODO filters without sql..
		
		List<? extends OrderBase<?, ?>> orderList = repository().find(clazz, query);
		
		// Each entity becomes a view carrying its id, the order type and the value of every
		// collected field.
		return orderList.stream().map(order -> {
			OrderView orderView = new OrderView();
			orderView.id = order.id;
			orderView.orderType = OrderView.OrderType.valueOf(clazz);
			
			for (Object field : fields) {
				Property property = Keys.getProperty(field);
				Object value = property.getValue(order);
				Property viewProperty = Properties.getProperty(OrderView.class, property.getName());
				if (viewProperty.getClazz() == OrderStatus.class) { // die OrderView hat den generischen OrderStatus, passend zum Status der Entity holen
					if (value != null) {
						// A null status stays null. Otherwise the status enum's class selects the
						// map that converts the value.
						value = OrderStatus.MAPS.get(value.getClass()).get(value);
					}
				}
				viewProperty.setValue(orderView, value);
			}
			return orderView;
		}).toList();
	}

	/**
	 * Adds one argument per status, in the same order as its '<> ?' condition. With two statuses
	 * it returns two conditions; with none it returns an empty string.
	 */
	public String excludeStatus(List<Object> arguments, Object... status) {
		String s = "";
		for (Object st : status) {
			arguments.add(st);
			s += " AND o." + $(Offer.$.status) + " <> ?";
		}

		return s;
	}
	
	/**
	 * Defaults select orders of the current year that are not done, from all active departments,
	 * of any sale type.
	 */
	public static class OrderFilter {
		public static final OrderFilter $ = Keys.of(OrderFilter.class);

		public OrderView.OrderType orderType;
		public OrderFilter() {
		}
		/**
		 * Sets only orderType from the class; every other field keeps its default.
		 */
		public OrderFilter(Class<? extends OrderBase<?, ?>> clazz, Person person) {
			this.orderType = OrderView.OrderType.valueOf(clazz);
		}
		public Department department = null;
		public Integer year = LocalDate.now().getYear();
		public OrderStatus status = OrderStatus.notDone;
		public Sale.SaleType saleType = null;
	}

	/**
	 * Clears the status so that orders of a person in every status are listed.
	 */
	public static class PersonOrderFilter extends OrderFilter {
		public final Person person;

		public PersonOrderFilter(Person person) {
			this.person = person;
			this.status = null;
		}
	}

	/**
	 * Clears the status because linked orders are wanted whatever their state.
	 */
	public static class ReferenceOrderFilter extends OrderFilter {
		public final OrderBase<?, ?> reference;

		public ReferenceOrderFilter(Class<? extends OrderBase<?, ?>> clazz, OrderBase<?, ?> reference) {
			super(clazz, null);
			this.reference = reference;
			this.status = null;
		}
	}
}
