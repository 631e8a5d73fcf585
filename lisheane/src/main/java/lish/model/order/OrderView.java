/*
 * Flattens orders of every kind into one read-only row shape for lists. Its fields carry the
 * number, status, dates, address text, references and amounts, and its getters derive the
 * displayed type name, the split address and the open amount. Each getter first checks whether it
 * runs on the $ key object, and in that case returns the property key from Keys.methodOf instead
 * of computing a value. The address getters share one transient Address that is parsed on first
 * use. The OrderType enum links each type constant to its order class, if it has one.
 */
package lish.model.order;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.frontend.order.Calculation;
import lish.model.address.Address;
import lish.model.admin.User;
import lish.model.finance.DunningLevel;
import lish.model.sale.Sale;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.resources.Resources;

public class OrderView implements View<Order<?, ?>> {

	public static final OrderView $ = Keys.of(OrderView.class);

	public Integer id;

	public OrderType orderType;

	@Width(value = 70, maxWidth = 100)
	public String number;

	@Width(value = 70, maxWidth = 70)
	public OrderStatus status;
	
	public Integer customer;
	
	public Integer supplier;

	@Width(100)
	public LocalDateTime lastUpdate;

	@Width(70)
	public LocalDate date;
	
	@Width(70)
	public LocalDate dueDate;
	
	@Width(value = 150, maxWidth = 250)
	public String address;

	public User user;
	
	@Comment("Only for orderType Sale")
	public Sale.SaleType saleType;
	
	@Comment("Only for orderType Reminder")
	public DunningLevel dunningLevel;
	
	@Comment("Only for orderType StockTrx")
	public StockTrxType stockTrxType;
	
	private transient Address addressStructure;
	private transient String nameLine;
	
	public String subject;

	@Width(70)
	public String yourReference;

	@Width(70)
	public String ourReference;

	@Width(150)
	public String note;
	
	@Width(50)
	public String currency;
	
	@Width(70)
	@Decimal(2)
	public BigDecimal value;

	@Width(70)
	@Decimal(2)
	public BigDecimal valueInvoiced;

	@Width(70)
	@Decimal(2)
	public BigDecimal valuePaid;
	
	/**
	 * Maps each order type to its order class; AccountTrx, StockTrx and Contact have none and hold
	 * null.
	 */
	public enum OrderType {
		Offer(lish.model.sale.Offer.class),
		Sale(lish.model.sale.Sale.class),
		Delivery(lish.model.sale.Delivery.class),
		Invoice(lish.model.sale.Invoice.class),
		Reminder(lish.model.sale.Reminder.class),
		Purchase(lish.model.purchase.Purchase.class),
		Intake(lish.model.purchase.Intake.class),
		Bill(lish.model.purchase.Bill.class),
		AccountTrx(null),
		StockTrx(null),
		Contact(null);
		
		private final Class<? extends OrderBase<?, ?>> clazz;
		
		private OrderType(Class<? extends OrderBase<?, ?>> clazz) {
			this.clazz = clazz;
		}
		
		public Class<? extends OrderBase<?, ?>> getClazz() {
			return clazz;
		}
		
		/**
		 * Looks up the type by identity over all constants. A null argument matches AccountTrx,
		 * the first constant holding null, and an unmatched class throws IllegalArgumentException.
		 */
		public static OrderType valueOf(Class<?> clazz) {
			for (OrderType type : OrderType.values()) {
				if (type.clazz == clazz) {
					return type;
				}
			}
			throw new IllegalArgumentException("No OrderType for " + clazz.getName());
		}
	};
	
	@Width(70)
	public String getOrderTypeName() {
		if (Keys.isKeyObject(this)) return (String) Keys.methodOf(this, "orderTypeName");

		// Subtype fields win in this order: sale type, then dunning level, then stock transaction
		// type. For example, a sale whose saleType is set shows that rendered value instead of the
		// Sale resource text. The resource keyed by the orderType name is used only when all three
		// are null.
		if (saleType != null) {
			return Rendering.toString(saleType);
		} else if (dunningLevel != null) {
			return Rendering.toString(dunningLevel);
		} else if (stockTrxType != null) {
			return Rendering.toString(stockTrxType);
		} else {
			return Resources.getString(orderType.name());
		}
	}
	
	/**
	 * Parses the address text once per instance and caches it together with a single-line name in
	 * which line breaks become spaces. Later changes to the address field are therefore not picked
	 * up.
	 */
	private void updateAddress() {
		if (addressStructure == null) {
			addressStructure = Address.of(address);
			nameLine = addressStructure.names != null ? addressStructure.names.replace('\n', ' ') : null;
		}
	}
	
	@Width(150)
	public String getNames() {
		if (Keys.isKeyObject(this)) return (String) Keys.methodOf(this, "names");
		updateAddress();
		return nameLine;
	}

	@Width(150)
	public String getStreet() {
		if (Keys.isKeyObject(this)) return (String) Keys.methodOf(this, "street");
		updateAddress();
		return addressStructure.street;
	}

	@Width(value = 100, maxWidth = 150)
	public String getZipCity() {
		if (Keys.isKeyObject(this)) return (String) Keys.methodOf(this, "zipCity");
		updateAddress();
		return addressStructure.getZipCity();
	}

	@Width(250)
	public String getBeneficiary() {
		if (Keys.isKeyObject(this)) return (String) Keys.methodOf(this, "beneficiary");
		return getNames();
	}

	@Decimal(2)
	public BigDecimal getValueOpen() {
		// The key-object branch also passes value and valuePaid, the fields the open amount
		// depends on.
		if (Keys.isKeyObject(this)) return (BigDecimal) Keys.methodOf(this, "valueOpen", value, valuePaid);
		return Calculation.subtract(value, valuePaid);
	}
	
	public static class RelatedEmail extends OrderView {
		/**
		 * Returns a fixed label, ignoring orderType and the subtype fields.
		 */
		@Override
		public String getOrderTypeName() {
			return "Email";
		}
	}
}
