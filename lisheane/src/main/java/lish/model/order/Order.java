/*
 * Computes the totals, vat breakdown and display lines of an order from its positions.
 * calcOrderValues binds every position to this order, sums article values, derives a reduction
 * factor from a trailing total-modification position, groups value and vat by vat percent, rounds
 * the total using centRounding and rounding, and returns an OrderValues record. getTotalLines and
 * getVatText turn that record into display data. init takes defaults from Settings, and from
 * copies header fields from another order. The transient vatYear picks which year's rates
 * Vat.getVatPercent returns.
 */
package lish.model.order;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import lish.LisheaneAuthentication;
import lish.frontend.order.Calculation;
import lish.frontend.order.OrderPage;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.article.Tariff;
import lish.model.common.LisheaneConstants;
import lish.model.finance.Vat;
import lish.model.finance.VatMethod;
import lish.model.finance.VatSpeciality;
import lish.model.finance.VatType;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.jetbrains.annotations.NotNull;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.DateUtils;
import org.minimalj.util.StringUtils;

/**
 * Base class of orders with positions, prices and vat.
 *
 * @param <O> the concrete order class
 * @param <P> the concrete position class
 */
public abstract class Order<O extends Order<O, P>, P extends Position<P, O>>
		extends OrderBase<O, P>
		implements OrderBase.OrderWithTexts<O>, Rendering {

	/**
	 * Twelve significant digits; the reduction factor division needs a context because an exact
	 * quotient such as 1/3 would throw ArithmeticException.
	 */
	public static final MathContext MATH_CONTEXT = new MathContext(12);

	@NotEmpty
	public Boolean pricesInclVat = true;

	@NotEmpty
	@Comment("Betrag auf den gerundet wird")
	public Settings.CentRounding centRounding;

	@NotEmpty
	@Comment("Auf oder Abrunden")
	public Settings.Rounding rounding;
	@NotEmpty
	@Size(3)
	public String currency;

	public Tariff tariff;

	@Decimal(2)
	@Enabled("false")
	@NotEmpty(zeroAllowed = true)
	@Comment("Der berechnete Wert dieser Abrechnung. Basiert auf den Preisen, der MwSt, der Rabatte auf den Positionen und dem generellen Rabatt, gerundet")
	public BigDecimal value;

	@Decimal(value = 2, minDecimals = 1)
	@Comment("Normalerweise leer. Nur für seltene Übersteuerung des MwSt Satzes für alle Positionen. Wenn leer hat jede Position den eigenen MwSt Satz.")
	@Enabled("vatPercentEnabled")
	public BigDecimal vatPercent;

	public VatSpeciality vatSpeciality;

	public final OrderTexts orderTexts = new OrderTexts();

	@Size(32)
	public String yourReference;

	@Size(32)
	public String ourReference;

	@Comment("Wird aus bestehenden Positionen abgeleitet (Vat.guessVatYear) aber nicht in der DB persistiert")
	public transient Integer vatYear;

	public transient Boolean hasMoreThanOneVat = false;

	/**
	 * Offered only after the order has left draft status, as decided by send().
	 */
	@Enabled("send")
	public transient Selection<String> sendAddress;

	public boolean send() {
		// Backs the Enabled("send") condition of sendAddress.
		return getOrderStatus() != OrderStatus.draft;
	}

	@Override
	public void init() {
		super.init();
		// Each default is read from the global Settings; pricesInclVat is true unless the default
		// vat type is excluded.
		currency = Settings.get().currency;
		centRounding = Settings.get().centRounding;
		rounding = Settings.get().rounding;
		pricesInclVat = Settings.get().defaultVatType != VatType.excluded;
		// New orders use the current year's vat rates until vatYear is changed.
		vatYear = Year.now().getValue();
	}

	public void init(Person person) {
		init();
		if(person != null) {
			setPerson(person);
			email = person.getEmail();
			// A non-empty person currency overrides the Settings currency taken in init.
			if(!StringUtils.isEmpty(person.currency)) {
				this.currency = person.currency;
			}
		}
	}

	public void from(Order<?, ?> order) {
		super.from(order);
		this.currency = order.currency;
		this.pricesInclVat = order.pricesInclVat;
		this.rounding = order.rounding;
		this.centRounding = order.centRounding;
		this.tariff = order.tariff;
		this.vatPercent = order.vatPercent;
		this.vatYear = order.vatYear;
		this.vatSpeciality = order.vatSpeciality;
		// Only the subject is copied from the other order's texts.
		this.orderTexts.subject = order.orderTexts.subject;
		this.yourReference = order.yourReference;
		this.ourReference = order.ourReference;
	}

	@Override
	public OrderTexts getOrderTexts() {
		return orderTexts;
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		// The PDF action is always appended after the inherited actions.
		actions.add(new OrderPdfAction(null));
	}

	@Override
	public void getDetailActions(ActionGroup actions) {
		super.getDetailActions(actions);
		// Deletion is offered only for draft orders, and never for bills.
		if (this.getOrderStatus() == OrderStatus.draft && !(this instanceof Bill)) {
			actions.add(new OrderDeleteAction());
		}
	}

	@Override
	public CharSequence render() {
		return number;
	}

	public CharSequence renderDescription() {
		return number + " - " + DateUtils.format(date);
	}

	@Override
	public OrderPage<O, P> createPage(List<OrderView> allOrders) {
		// Unchecked cast; relies on O being the concrete class of this order.
		return new OrderPage<>((O) this, allOrders);
	}

	public String getCurrencyText() {
		if (Keys.isKeyObject(this)) {
			// On the key template this returns a method key that depends on currency, tariff and
			// pricesInclVat.
			return (String) Keys.methodOf(this, "currencyText", currency, tariff, pricesInclVat);
		}
		String s;
		// E.g. without tariff, currency CHF and vat-inclusive prices the text is "Alle Preise in
		// CHF, inkl. MwSt".
		if (tariff == null) {
			s = "Alle Preise in " + this.currency;
		} else {
    		s = "Tarif: " + this.tariff.name + ", Preise in " + this.currency;
		}
		if (showVat()) {
    		if (pricesInclVat()) {
    			s += ", inkl. MwSt";
    		} else {
    			s += ", exkl. MwSt";
    		}
		} else {
			s += ", ohne MwSt Abrechnung";
		}
		// A vatYear other than the current year is appended in brackets so the reader sees that
		// older rates apply.
		if (vatYear != null && vatYear.intValue() != Year.now().getValue()) {
			s += " [" + vatYear + "]";
		}
		return s;
	}

	public boolean showVat() {
		// Vat is shown when the vat method calls for it, or when an order-wide vatPercent override
		// is set.
		return VatMethod.hasVat(this) || !EmptyObjects.isEmpty(vatPercent);
	}

	public boolean isStockQtyRequired() {
            // Only sales qualify: either a direct sale, or one whose delivery is closed; && binds
            // tighter than ||, so the delivery null check guards the status access.
            return this instanceof Sale sale && (sale.saleType == Sale.SaleType.direct || sale.delivery != null && sale.delivery.status == Delivery.DeliveryStatus.closed);
	}

	public BigDecimal getVatPercent(Vat vat) {
		// A position without Vat counts as zero percent; otherwise the rate for vatYear is used.
		return vat != null ? vat.getVatPercent(vatYear) : BigDecimal.ZERO;
	}

	public BigDecimal getDefaultVatPercent() {
		if (VatMethod.hasVat(this)) {
			Vat defaultVat = Settings.get().defaultVat;
			return defaultVat != null ? defaultVat.getVatPercent(vatYear) : BigDecimal.ZERO;
		} else {
			return BigDecimal.ZERO;
		}
	}
	
	public boolean calcHasMoreThanOneVat() {
		// An order-wide vatPercent overrides every position, so only one rate can apply.
		if (this.vatPercent != null) {
			return false;
		}

		BigDecimal vatPercent = null;
		// Positions with a null vatPercent are skipped; compareTo treats 8.1 and 8.10 as equal, so
		// only rates that differ in value count.
		for (P p : positions) {
			if (p.vatPercent != null) {
				if (vatPercent == null) {
					vatPercent = p.vatPercent;
				} else {
					if (vatPercent.compareTo(p.vatPercent) != 0) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public Selection<String> sendAddress(PersonView person) {
		// The postal option is always the first entry and the preselected one.
		String selected = "Postversand (PDF drucken)";
		
		if (person != null) {
			List<String> addresses = new ArrayList<>();
			addresses.add("Postversand (PDF drucken)");
			if (!StringUtils.isEmpty(person.email)) {
				String[] emails = person.email.split(",");
				for (String email : emails) {
					addresses.add(email.strip());
				}
			}
			return new Selection<>(selected, addresses);
		} else {
			// Without a person an empty selection is returned, with no postal entry.
			return new Selection<>();
		}
	}

	public boolean pricesInclVat() {
		// Unboxes the field, so it must be set; the field default and init both set it.
		return this.pricesInclVat;
	}

	// methods for enable(editable)

	public boolean vatPercentEnabled() {
		// Backs the Enabled("vatPercentEnabled") condition: the override is editable unless the
		// vat speciality forces zero vat.
		return vatSpeciality == null || !vatSpeciality.vatZero();
	}

	public BigDecimal sumPositionValues() {
		// Only article and returned-article positions count; positions whose value is null are
		// skipped, and with none left the sum is zero.
		return positions.stream()
				.filter(p -> (p.type == Position.PositionType.article || p.type == Position.PositionType.articleReturned))
				.map(p -> p.calculateValue())
				.filter(p -> p != null)
				.reduce(BigDecimal.ZERO, (b1, b2) -> b1.add(b2));
	}
	
	public final String getVatText(OrderValues orderValues) {
		StringBuilder s = new StringBuilder();

		boolean first = true;

		// Entries follow the map's insertion order, which is the order in which each vat percent
		// first appears among the positions.
		for (Map.Entry<BigDecimal, ValueAndVat> entry : orderValues.valueAndVatByPercent.entrySet()) {
			if (!first) {
				s.append(", ");
			} else {
				first = false;
			}
			s.append(LisheaneConstants.vatFormat(entry.getKey()));
			s.append("% : ");
			// Each entry reads percent, "% : " and the vat amount, joined by ", "; a null entry
			// prints 0.00.
			s.append(entry.getValue() != null ? LisheaneConstants.moneyFormat(entry.getValue().vat) : "0.00");
		}

		return s.toString();
	}


	public final List<OrderTotalLine> getReductionLines() {
		if (Keys.isKeyObject(this)) {
			return (List<OrderTotalLine>) Keys.methodOf(this, "reductionLines", positions);
		}
		
		List<OrderTotalLine> reductionLines = new ArrayList<>();		
		
		{
			// At most one line results, because only the last position can be a total
			// modification.
			Position<?, ?> totalModificationPosition = getTotalReductionPosition();
			if (totalModificationPosition != null) {
				OrderTotalLine firstLine = new OrderTotalLine();
        			firstLine.type = OrderTotalLine.OrderTotalLineType.modification; // Gesamt Modifikation
        			firstLine.position = totalModificationPosition; // reduction
        			reductionLines.add(firstLine);
			}
		}

					
		return reductionLines;
	}
	
	public final List<OrderTotalLine> getTotalLines() {
		if (Keys.isKeyObject(this)) {
			return (List<OrderTotalLine>) Keys.methodOf(this, "totalLines", positions);
		}
		
		// Computes the values afresh on every call, which also rebinds positions and triggers
		// updatePositionValues.
		OrderValues orderValues = calcOrderValues();
		
		List<OrderTotalLine> lines = new ArrayList<>();
		OrderTotalLine totalInclVatLine = new OrderTotalLine();

			// Variante 1: Exklusive Mwst (Summe, MwSt, Summe inkl MwSt)
			if (pricesInclVat == false) {
				// Exclusive prices produce a net total line, one vat line per percent, then the
				// gross total; inclusive prices produce only the gross line carrying the vat text.
				OrderTotalLine totalExclVatLine = new OrderTotalLine();
				totalExclVatLine.type = OrderTotalLine.OrderTotalLineType.totalExclVat; // Gesamtsumme exkl. MwSt
				totalExclVatLine.totalExclVat = orderValues.valueExclVat;
				lines.add(totalExclVatLine);

				for (Map.Entry<BigDecimal, ValueAndVat> entry : orderValues.valueAndVatByPercent.entrySet()) {
					OrderTotalLine totalLine = new OrderTotalLine();
					totalLine.type = OrderTotalLine.OrderTotalLineType.vatPosition;
					totalLine.vatText = LisheaneConstants.vatFormat(entry.getKey()) + "%";
					totalLine.value = entry.getValue().vat;
					lines.add(totalLine);
				}

				totalInclVatLine.type = OrderTotalLine.OrderTotalLineType.totalInclVat;
			} else {
    				totalInclVatLine.type = OrderTotalLine.OrderTotalLineType.totalInclVatWithVatText; // Mit MwSt Text
    				totalInclVatLine.vatText = getVatText(orderValues);
			}

			// Standard: Summe inkl MwSt
			totalInclVatLine.rounding = orderValues.roundingValue;
			// The rounding difference from calcOrderValues is shown alongside the rounded gross
			// total.
			totalInclVatLine.totalInclVat = orderValues.valueInclVat;
			// Only invoices carry a discount whose text is added to the total line.
			if (this instanceof Invoice invoice) {
			    if (invoice.discount != null) {
			        totalInclVatLine.discountText = invoice.discount.text; 
			    }
			}

			lines.add(totalInclVatLine);
		
		return lines;
	}
	
	/**
	 * The lines are always rebuilt by getTotalLines, so any list passed in is ignored.
	 */
	public void setTotalLines(List<OrderTotalLine> lines) {
		// Do nothing
	}
	
	public P getTotalReductionPosition() {
		if (positions.isEmpty()) {
			return null;
		}

		P lastPosition = positions.get(positions.size() - 1);
		// Only the last position is considered; a total modification placed elsewhere is not found
		// here.
		if (lastPosition.type.isTotalModification()) {
			return lastPosition;
		}

		return null;
	}

	public OrderValues calcOrderValues() {
		// Positions need their order set before calculating, because their value and vat percent
		// are computed relative to it.
		positions.forEach(p -> p.setOrder((O) this));

		BigDecimal sum = sumPositionValues();
		// A zero sum, including the case with no article positions, skips all scaling and returns
		// the sum with an empty vat map, zero vat and factor one.
		if (sum.signum() != 0) {
			BigDecimal reducedSum = sum; // position value after total reduction
			P totalReductionPosition = getTotalReductionPosition();
			if (totalReductionPosition != null && totalReductionPosition.type != null) {
				reducedSum = totalReductionPosition.calcReducedSum(sum);
			}
			// E.g. a sum of 108.00 reduced to 97.20 gives a factor of 0.9, which then scales every
			// vat group.
			BigDecimal reductionFactor = reducedSum.divide(sum, MATH_CONTEXT);
			LinkedHashMap<BigDecimal, ValueAndVat> valueAndVatByPercent = collectValueAndVatByPercent(reductionFactor);

			BigDecimal totalVat = valueAndVatByPercent.values().stream().map(v -> v.vat).reduce(BigDecimal.ZERO, (b1, b2) -> b1.add(b2));
			// With exclusive prices the gross total is net plus vat, and the rounding is applied
			// to that gross amount.
			if (!pricesInclVat()) {
				BigDecimal totalValue = valueAndVatByPercent.values().stream().map(v -> v.value).reduce(BigDecimal.ZERO, (b1, b2) -> b1.add(b2));
						
				BigDecimal total = totalValue.add(totalVat);
				BigDecimal totalRounded = Calculation.rounding(total, centRounding, rounding);
				updatePositionValues(reductionFactor);
            			// Rounding value is the rounded gross minus vat minus net, e.g. net 100.00
            			// and vat 8.10 rounded to 108.10 give 0.00.
            			return new OrderValues(totalValue, valueAndVatByPercent, totalVat, totalRounded, totalRounded.subtract(totalVat).subtract(totalValue), reductionFactor);
			} else {
				// With inclusive prices the reduced sum is already gross, so it is rounded
				// directly and the net amount is derived by taking off the vat.
				BigDecimal sumReducedRounded = Calculation.rounding(reducedSum, centRounding, rounding);
				BigDecimal valueExclVat = Calculation.subtract(sumReducedRounded, totalVat);
				updatePositionValues(reductionFactor);
                			// The rounding difference is the rounded gross minus the unrounded
                			// reduced sum, scaled to two decimals half-up, e.g. 97.25 against
                			// 97.23 gives 0.02.
                			return new OrderValues(valueExclVat, valueAndVatByPercent, totalVat, sumReducedRounded, sumReducedRounded.subtract(reducedSum).setScale(2, RoundingMode.HALF_UP), reductionFactor);
			}
		} else {
			return new OrderValues(sum, new LinkedHashMap<>(), BigDecimal.ZERO, sum, BigDecimal.ZERO, BigDecimal.ONE);
		}
	}

    /**
     * Hook called by calcOrderValues with the reduction factor whenever the sum is non-zero; it
     * does nothing in this class.
     */
    protected void updatePositionValues(BigDecimal reductionFactor) {
    }

	/**
	 * Accumulator for one vat percent: net value and vat, both starting at zero.
	 */
	public static class ValueAndVat {
		@NotNull
		public BigDecimal value = BigDecimal.ZERO;
		@NotNull
		public BigDecimal vat = BigDecimal.ZERO;
	}

	/**
	 * value (exclusive vat) and vat of the article positions, grouped by vat percent
	 *
	 * @param reductionFactor factor applied to the sums
	 */
	public LinkedHashMap<BigDecimal, ValueAndVat> collectValueAndVatByPercent(BigDecimal reductionFactor) {
		return collectValueAndVatByPercent(reductionFactor, null, null);
	}

	/**
	 * fixVatPercent overrides the vat percent of all positions, use filter to limit the calculation
	 *
	 * @param reductionFactor factor applied to the sums
	 * @param fixVatPercent vat percent used instead of the ones of the positions, may be null
	 * @param filter limits the positions, may be null
	 */
	public LinkedHashMap<BigDecimal, ValueAndVat> collectValueAndVatByPercent(BigDecimal reductionFactor, BigDecimal fixVatPercent, Predicate<P> filter) {
		// Keys are BigDecimal, whose equals includes the scale, so 8.1 and 8.10 would form
		// separate groups here.
		LinkedHashMap<BigDecimal, ValueAndVat> result = new LinkedHashMap<>();

		for (P p : positions) {
			if ((p.type == Position.PositionType.article || p.type == Position.PositionType.articleReturned) &&
					(filter == null || filter.test(p))) {
				BigDecimal calculatedValue = p.calculateValue();
				if (EmptyObjects.isEmpty(calculatedValue)) {
					continue;
				}

				// A fixed percent, when given, replaces each position's own rate for grouping and
				// vat calculation.
				BigDecimal vatPercent = fixVatPercent != null ? fixVatPercent : p.getVatPercent();
				// Inclusive prices have their vat extracted from the gross value; exclusive prices
				// have vat added on top, and the net value is derived to match.
				BigDecimal vat = pricesInclVat ? Calculation.calcIncludedVat(calculatedValue, vatPercent) : Calculation.calcAdditionalVat(calculatedValue, vatPercent);
				BigDecimal value = pricesInclVat ? calculatedValue.subtract(vat) : calculatedValue;

				ValueAndVat valueAndVat = result.get(vatPercent);
				if (valueAndVat == null) {
					valueAndVat = new ValueAndVat();
					valueAndVat.value = value;
					valueAndVat.vat = vat;
				} else {
					valueAndVat.value = valueAndVat.value.add(value);
					valueAndVat.vat = valueAndVat.vat.add(vat);
				}
				result.put(vatPercent, valueAndVat);
			}
		}

		// Scaling runs only when a reduction applies, and rounds each group to two decimals
		// half-up, e.g. value 50.00 × 0.9 becomes 45.00.
		if (reductionFactor.compareTo(BigDecimal.ONE) != 0) {
			for (ValueAndVat valueAndVat : result.values()) {
				valueAndVat.value = valueAndVat.value.multiply(reductionFactor).setScale(2, RoundingMode.HALF_UP);
				valueAndVat.vat = valueAndVat.vat.multiply(reductionFactor).setScale(2, RoundingMode.HALF_UP);
			}
		}

		return result;
	}

	/**
	 * sum of the calculated values of the article positions
	 *
	 * @param filter limits the positions, may be null
	 */
	public BigDecimal collectValue(Predicate<P> filter) {
		// Like sumPositionValues, but with an optional filter and without any vat or reduction.
		BigDecimal result = BigDecimal.ZERO;
		for (P p : positions) {
			if ((p.type == Position.PositionType.article || p.type == Position.PositionType.articleReturned) &&
					(filter == null || filter.test(p))) {
				BigDecimal calculatedValue = p.calculateValue();
				if (EmptyObjects.isEmpty(calculatedValue)) {
					continue;
				}
				result = result.add(calculatedValue);
			}
		}
		return result;
	}

	@Override
	public Criteria visible() {
        User user = LisheaneAuthentication.getUser();
        // Builds an OR of department matches; the user needs at least one department, since the
        // first is read unconditionally.
        Criteria departments = By.field(((Order) getKeys()).department, user.departments.get(0));
        for(int i=1; i<user.departments.size(); i++) {
            departments = departments.or(By.field(((Order) getKeys()).department, user.departments.get(i)));
        }
        return departments;
	}

	public boolean lastInGroup(P position) {
		int index = positions.indexOf(position);
		if (index < (positions.size() - 1)) {
			// A following position with posInGroup 0 starts a new group, so the current one ends
			// its group; the last position always ends one.
			return positions.get(index + 1).posInGroup == 0;
		}
		return true;
	}

	/**
	 * sort positions by pos if pos is not used with negative numbers (placing
	 * positions). Keep placement of positions itself.
	 */
	public void sortPositions() {
		// Any negative pos means positions were placed manually, so sorting is skipped to keep
		// that placement.
		if (positions.stream().noneMatch(p -> p.pos != null && p.pos < 0)) {
			Collections.sort(positions);
		}
	}

	public List<P> getPositionsWithoutTotal() {
		// Returns an unmodifiable list of all positions except total modifications.
		return positions.stream().filter(p -> !p.type.isTotalModification()).toList();
	}

	/**
	 * One line of the order's total block, either computed values or a view onto a position whose
	 * text, quantity, reduction and price can be edited through it.
	 */
	public static class OrderTotalLine {
		public static final OrderTotalLine $ = Keys.of(OrderTotalLine.class);

		public enum OrderTotalLineType {
			modification, 
			totalExclVat, 
			totalInclVat, 
			totalInclVatWithVatText, 
			vatPosition
		}

		public OrderTotalLineType type;
		
		@Decimal(2)
		@Enabled("false")
		public BigDecimal totalExclVat;
		@Decimal(2)
		@Enabled("false")
		public BigDecimal totalInclVat;
		@Size(255)
		@Enabled("false")
		public String vatText;
		
		public Vat vat;
		@Decimal(2)
		@Enabled("false")
		public BigDecimal value;
		@Decimal(2)
		@Enabled("false")
		public BigDecimal rounding;
		
		/**
		 * Set only for modification lines; the position getters and setters dereference it, so
		 * they require it to be set.
		 */
		private Position<?, ?> position;
		public String discountText;

		public Position<?, ?> getPosition() {
			return position;
		}
		
		public Position.PositionType getPositionType() {
			return position.type;
		}
		
		@Size(1023)
		public String getPositionText() {
			if (Keys.isKeyObject(this)) {
				// On the key template these getters return method keys instead of reading the
				// position.
				return (String) Keys.methodOf(this, "positionText");
			}
			return position.text;
		}
		
		public void setPositionText(String text) {
			position.text = text;
		}		
		
		@Decimal(value = 3 , minDecimals = 0)
		public BigDecimal getPositionQty() {
			if (Keys.isKeyObject(this)) {
				return (BigDecimal) Keys.methodOf(this, "positionQty");
			}
			return position.qty;
		}
		
		public void setPositionQty(BigDecimal qty) {
			position.qty = qty;
		}
		
		@Size(3)
		@Decimal(value = 1, minDecimals = 0)
		public BigDecimal getPositionReductionPercent() {
			if (Keys.isKeyObject(this)) {
				return (BigDecimal) Keys.methodOf(this, "positionReductionPercent");
			}
			
			return position.reduction;
		}
		
		public void setPositionReductionPercent(BigDecimal reduction) {
			position.reduction = reduction;
		}
		
		@Decimal(2)
		public BigDecimal getPositionPrice() {
			if (Keys.isKeyObject(this)) {
				return (BigDecimal) Keys.methodOf(this, "positionPrice");
			}
			
			return position.price;
		}
		
		public void setPositionPrice(BigDecimal price) {
			position.price = price;
		}

		@Decimal(2)
		public BigDecimal getPositionDisplayValue() {
			if (Keys.isKeyObject(this)) {
				return (BigDecimal) Keys.methodOf(this, "positionDisplayValue");
			}
			
			return position.getDisplayValue();
		}
	}

	/**
	 * Net value, vat grouped by percent, total vat, rounded gross, rounding difference and the
	 * reduction factor applied.
	 */
	public static record OrderValues(
            BigDecimal valueExclVat,
            LinkedHashMap<BigDecimal, ValueAndVat> valueAndVatByPercent,
            BigDecimal vat,
            BigDecimal valueInclVat,
            BigDecimal roundingValue,
            BigDecimal reductionFactor) {
		public OrderValues {
			// Every component is required; a null throws NullPointerException at construction.
			Objects.requireNonNull(valueExclVat);
			Objects.requireNonNull(valueAndVatByPercent);
			Objects.requireNonNull(vat);
			Objects.requireNonNull(valueInclVat);
			Objects.requireNonNull(roundingValue);
			Objects.requireNonNull(reductionFactor);
		};
	}
}
