package lish.model.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.order.Calculation;
import lish.frontend.order.OrderEditor;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticlePriceReduction;
import lish.model.article.Tariff;
import lish.model.common.ExchangeRate;
import lish.model.common.LisheaneConstants;
import lish.model.finance.VatMethod;
import lish.model.finance.VatType;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;
import lish.model.sale.StockQtySelection;

import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.ReadCriteriaTransaction;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

/**
 * Position of an order with prices: article, text, group or total modification.
 * <p>
 * pos is the number of the top level position, posInGroup is 0 for top level positions (and
 * group headers) and counts the members of a group from 1.
 */
public abstract class Position<P extends Position<P, O>, O extends Order<O, P>> extends PositionBase<P, O> implements Validation, Rendering, Comparable<Position<?, ?>> {

	/**
	 * Total modifications are kept as the last positions. addPosition and updatePos depend on
	 * isTotalModification() to leave them there.
	 */
	public enum PositionType {
		article, text, group, articlePart, articleReturned, totalReductionPercent, totalReductionAmount, totalAmount;

		public boolean isTotalModification() {
			return this == totalReductionPercent || this == totalReductionAmount || this == totalAmount;
		}
	}

	/**
	 * Selects how the reduction field is read: as a new unit price, as an amount off the unit
	 * price, or as a percent.
	 */
	public enum ReductionType {
		newPrice, reductionPercent, reductionAmount;
	}

	public PositionType type = PositionType.article;

	public Integer pos;

	/**
	 * 0 means top level. null counts as top level as well.
	 */
	public Integer posInGroup = 0;

	public PositionArticle article;

	@Size(60)
	public String number;

	@Size(1023)
	public String text;

	@Decimal(2)
	public BigDecimal price;

	@Decimal(value = 2, minDecimals = 1)
	public BigDecimal vatPercent;

	public Boolean vatIncluded;

	public ReductionType reductionType;

	@Size(64)
	public String reductionText;

	/**
	 * Its meaning depends on reductionType. For totalReductionPercent it is the percent.
	 */
	@Decimal(2)
	public BigDecimal reduction;

	// calculated fields

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal availableQty;

	public transient StockQtySelection stockQtySelection;

	public transient boolean vatPercentTextVisible;

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyBeforeEdit;

	@Override
	public PositionArticle getArticle() {
		return article;
	}

	/**
	 * Takes over article, texts, prices and the place in the order of another position (of any
	 * order type).
	 */
	public void copy(Position<?, ?> position) {
		this.type = position.type;
		this.pos = position.pos;
		this.posInGroup = position.posInGroup;
		this.article = position.article;
		this.number = position.number;
		this.text = position.text;
		this.qty = position.qty;
		this.price = position.price;
		this.vatPercent = position.vatPercent;
		this.vatIncluded = position.vatIncluded;
		this.reductionType = position.reductionType;
		this.reductionText = position.reductionText;
		this.reduction = position.reduction;
	}

	public void setArticle(Article article, BigDecimal qty) {
		// A null article clears the article and sets qty, but number, text and price stay as they
		// were.
		setArticle(article != null ? new PositionArticle(article) : null, qty);
	}

	/**
	 * Sets the article with number, name, quantity, price and vat as the position form does when
	 * an article is chosen.
	 */
	public void setArticle(PositionArticle article, BigDecimal qty) {
		this.article = article;
		this.qty = qty;
		if (article != null) {
			this.number = article.number;
			this.text = article.name;
			O order = getOrder();
			if (order != null) {
				// The price depends on the order (tariff, purchase side, currency). A null qty
				// gets no quantity reduction.
				this.price = article.getPrice(qty, order);
				if (article.articleBase != null) {
					// Every vat type except excluded counts as included.
					this.vatIncluded = article.articleBase.vatType != VatType.excluded;
					// Orders without vat get the order's default percent instead of the article's
					// rate.
					this.vatPercent = VatMethod.hasVat(order) ? order.getVatPercent(article.articleBase.vat) : order.getDefaultVatPercent();
				}
			} else {
				// Without an order, the article's plain sales price is used, with no tariff,
				// reduction or currency conversion.
				this.price = article.price;
			}
		}
	}

	/**
	 * Reads the quantity of the article available in stock (without the quantities reserved by
	 * open sales).
	 */
	public void updateQtyAvailable() {
		if (article != null && article.articleBase != null && article.articleBase.isArticle()) {
			availableQty = Backend.execute(new OrderEditor.StockAvailableTransaction(article, getOrder()));
		} else {
			availableQty = null;
		}
	}

	public boolean group() {
		return type == PositionType.group;
	}

	public boolean topLevel() {
		return posInGroup == null || posInGroup == 0;
	}

	@Override
	public int compareTo(Position<?, ?> o) {
		// A null pos or posInGroup counts as 0. For example (2,0), (2,1), (3,0) sort as 2, 2.1, 3.
		int result = Integer.compare(pos != null ? pos : 0, o.pos != null ? o.pos : 0);
		if (result == 0) {
			result = Integer.compare(posInGroup != null ? posInGroup : 0, o.posInGroup != null ? o.posInGroup : 0);
		}
		return result;
	}

	@Size(16)
	public String getPositionText() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "positionText", pos, posInGroup);
		}
		// No number is shown for positions without a number, negative numbers, article parts or
		// total modifications.
		if (pos == null || pos < 0 || type == PositionType.articlePart || type != null && type.isTotalModification()) {
			return "";
		}
		// A member shows, for example, "3.2", and a top level position shows "3".
		return !topLevel() ? pos + "." + posInGroup : String.valueOf(pos);
	}

	@Size(1023)
	public String getGroupText() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "groupText", text);
		}
		return text;
	}

	public void setGroupText(String text) {
		this.text = text;
	}

	@Size(64)
	public String getQtyUnit() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "qtyUnit", qty, article);
		}
		StringBuilder s = new StringBuilder();
		if (qty != null) {
			s.append(Rendering.toString(qty, Keys.getProperty(getKeys().qty)));
		}
		if (article != null && article.articleBase != null && article.articleBase.articleUnit != null) {
			s.append(" ").append(Rendering.toString(article.articleBase.articleUnit));
		}
		return s.toString();
	}

	/**
	 * The vat percent used for calculation: the fixed percent of the order wins over the one of
	 * the position.
	 */
	public BigDecimal getVatPercent() {
		O order = getOrder();
		if (order != null && order.vatPercent != null) {
			return order.vatPercent;
		}
		// Zero when neither the order nor the position has a percent.
		return vatPercent != null ? vatPercent : BigDecimal.ZERO;
	}

	@Size(16)
	public String getVatPercentText() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "vatPercentText", vatPercent);
		}
		return vatPercentTextVisible && vatPercent != null ? LisheaneConstants.vatFormat(vatPercent) + "%" : null;
	}

	private boolean orderPricesInclVat() {
		O order = getOrder();
		// Without an order, prices count as including vat.
		return order == null || order.pricesInclVat();
	}

	private boolean positionPricesInclVat() {
		// The position's own flag wins over the order's mode.
		return vatIncluded != null ? vatIncluded : orderPricesInclVat();
	}

	/**
	 * The price as the order shows it: price is kept as the article has it (incl. or excl. vat),
	 * the order may show prices the other way.
	 */
	@Decimal(2)
	public BigDecimal getDisplayPrice() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "displayPrice", price, vatPercent, vatIncluded);
		}
		if (price == null) {
			return null;
		}
		return Calculation.convertValue(price, vatPercent, positionPricesInclVat(), vatPercent, orderPricesInclVat());
	}

	public void setDisplayPrice(BigDecimal displayPrice) {
		if (displayPrice == null) {
			this.price = null;
		} else {
			// The reverse of getDisplayPrice: converts from the order's mode back into the
			// position's mode.
			this.price = Calculation.convertValue(displayPrice, vatPercent, orderPricesInclVat(), vatPercent, positionPricesInclVat());
		}
	}

	/**
	 * The percent of a reduction of type reductionPercent (or of a total reduction in percent). It
	 * is kept in the reduction field.
	 */
	@Size(3)
	@Decimal(value = 1, minDecimals = 0)
	public BigDecimal getReductionPercent() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "reductionPercent", reduction);
		}
		return reduction;
	}

	public void setReductionPercent(BigDecimal reductionPercent) {
		this.reduction = reductionPercent;
	}

	/**
	 * The value of the position in the currency and vat mode of the order, including the own
	 * reduction of the position. For a group the sum of its members, for a total modification the
	 * change it makes to the sum of the order.
	 */
	@Decimal(2)
	public BigDecimal getDisplayValue() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "displayValue", qty, price, reduction, reductionType);
		}
		if (type == null) {
			return null;
		}
		switch (type) {
		case article:
		case articleReturned:
			return calcArticleValue();
		case group:
			return sumGroup();
		case totalReductionPercent:
		case totalReductionAmount:
		case totalAmount:
			O order = getOrder();
			if (order == null) {
				return null;
			}
			BigDecimal sum = order.sumPositionValues();
			return Calculation.subtract(calcReducedSum(sum), sum);
		default:
			return null;
		}
	}

	private BigDecimal calcArticleValue() {
		BigDecimal displayPrice = getDisplayPrice();
		if (reductionType != null && reduction != null) {
			switch (reductionType) {
			case newPrice:
				return Calculation.multiply(qty, reduction);
			case reductionAmount:
				return Calculation.multiply(qty, Calculation.subtract(displayPrice, reduction));
			case reductionPercent:
				return Calculation.calcPositionValue(qty, displayPrice, reduction);
			}
		}
		return Calculation.multiply(qty, displayPrice);
	}

	private BigDecimal sumGroup() {
		O order = getOrder();
		if (order == null) {
			return null;
		}
		BigDecimal sum = BigDecimal.ZERO;
		int index = order.positions.indexOf(this);
		// If the group header is not in the order, index is -1 and the loop does not run, so the
		// sum is zero.
		for (int i = index + 1; index >= 0 && i < order.positions.size(); i++) {
			P member = order.positions.get(i);
			// Article parts may be top level by their numbers, but they do not end the group.
			if (member.topLevel() && member.type != PositionType.articlePart) {
				break;
			}
			if (member.type == PositionType.article || member.type == PositionType.articleReturned) {
				// Only article and returned article members count. Null values are skipped.
				BigDecimal value = member.calculateValue();
				if (value != null) {
					sum = sum.add(value);
				}
			}
		}
		return sum;
	}

	/**
	 * The difference the own reduction of the position makes (negative for a reduction).
	 */
	@Decimal(2)
	public BigDecimal getReductionValue() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "reductionValue", qty, price, reduction, reductionType);
		}
		// Null when the position has no reduction type, even if reduction is set.
		if (reductionType == null) {
			return null;
		}
		return Calculation.subtract(calcArticleValue(), Calculation.multiply(qty, getDisplayPrice()));
	}

	/**
	 * The value of an article position as counted in the sums of the order, zero for other
	 * positions (invoice and bill positions store it in their not null value).
	 */
	public BigDecimal calculateValue() {
		if (type == PositionType.article || type == PositionType.articleReturned) {
			return calcArticleValue();
		}
		return BigDecimal.ZERO;
	}

	/**
	 * For a total modification: the sum of the order after this modification.
	 */
	public BigDecimal calcReducedSum(BigDecimal sum) {
		switch (type) {
		case totalReductionPercent:
			return Calculation.applyReduction(sum, reduction);
		case totalReductionAmount:
			// For example, a sum of 200.00 and a price of 30.00 gives 170.00. Without a price the
			// sum stays unchanged.
			return price != null ? sum.subtract(price) : sum;
		case totalAmount:
			// The price replaces the sum. For example, a price of 180.00 gives 180.00 whatever the
			// sum.
			return price != null ? price : sum;
		default:
			return sum;
		}
	}

	/**
	 * The variants of the article (articles with the same article base) to choose from.
	 */
	public Selection<PositionArticle> getSelectionVariation() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "selectionVariation", article);
		}
		if (article == null || article.articleBase == null) {
			// Without an article base, the only choice is the current article, or nothing.
			return new Selection<>(article, article != null ? List.of(article) : List.of());
		}
		// Only active variants, ordered by variant.
		List<PositionArticle> variants = new ArrayList<>(Backend.find(PositionArticle.class, By.field(PositionArticle.$.articleBase, article.articleBase).and(By.field(Article.$.active, true)).order(Article.$.variant)));
		// the current article itself is the selected value (also if it is not active anymore)
		if (variants.stream().anyMatch(v -> v.id != null && v.id.equals(article.id))) {
			variants.replaceAll(v -> v.id != null && v.id.equals(article.id) ? article : v);
		} else {
			variants.add(0, article);
		}
		return new Selection<>(article, variants);
	}

	public void setSelectionVariation(Selection<PositionArticle> selection) {
		setArticle(selection != null ? selection.selectedValue : null, qty);
		// The stock figure belongs to the new article, so it is read again.
		updateQtyAvailable();
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		if (type == PositionType.article && article == null && articleNotEmpty()) {
			messages.add(Validation.createEmptyValidationMessage(getKeys().article));
		}
		return messages;
	}

	// handling of the list of positions

	/**
	 * Adds a new top level position at the end, but before a total modification (which is always
	 * the last position).
	 */
	public static <T extends Position<?, ?>> void addPosition(List<T> positions, T newPosition) {
		// Always top level, whatever posInGroup it had before.
		newPosition.posInGroup = 0;
		int index = positions.size();
		// Only the very last position is checked. If it is a total modification, the new position
		// goes before it.
		if (index > 0 && positions.get(index - 1).type != null && positions.get(index - 1).type.isTotalModification()) {
			index--;
		}
		positions.add(index, newPosition);
		updatePos(positions);
	}

	/**
	 * Inserts a new position before or after an existing one. Next to a member of a group or
	 * after a group header the new position becomes a member of that group. A new group is always
	 * placed on top level.
	 */
	public static <T extends Position<?, ?>> void insertPosition(List<T> positions, T newPosition, T position, boolean after) {
		int index = positions.indexOf(position);
		if (index < 0) {
			addPosition(positions, newPosition);
			return;
		}
		if (newPosition.group()) {
			newPosition.posInGroup = 0;
			if (after) {
				index = endOfBlock(positions, index);
			} else {
				index = startOfBlock(positions, index);
			}
			positions.add(index, newPosition);
		} else {
			// The new position joins a group when placed next to a member, or directly after a
			// group header.
			boolean member = !position.topLevel() || position.group() && after;
			newPosition.posInGroup = member ? 1 : 0;
			if (after) {
				// Skips the article parts of the anchor so they stay with their article.
				index = endOfParts(positions, index);
				if (!member) {
					// A top level position placed after a group goes after all its members, not
					// into the group.
					index = endOfBlock(positions, positions.indexOf(position));
				}
			}
			positions.add(index, newPosition);
		}
		updatePos(positions);
	}

	/**
	 * Inserts a position as member of a group, directly after the given position (the group
	 * header or a member of the group).
	 */
	public static <T extends Position<?, ?>> void insertPositionInGroup(List<T> positions, T position, T positionAbove, boolean atEnd) {
		int index = positions.indexOf(positionAbove);
		// An unknown positionAbove appends at the end. updatePos then makes the position top level
		// unless a group is open there.
		index = index < 0 ? positions.size() : endOfParts(positions, index);
		position.posInGroup = 1;
		List<T> block = List.of(position);
		positions.addAll(index, block);
		updatePos(positions);
	}

	/**
	 * Removes a position with its article parts. The members of a removed group become top level
	 * positions.
	 */
	public static <T extends Position<?, ?>> void deletePosition(List<T> positions, T position) {
		int index = positions.indexOf(position);
		if (index < 0) {
			return;
		}
		if (position.group()) {
			// The members lose their header, so they are made top level before it is removed.
			for (int i = index + 1; i < positions.size() && !positions.get(i).topLevel(); i++) {
				positions.get(i).posInGroup = 0;
			}
		}
		int end = endOfParts(positions, index);
		// Removes the position and its parts. The members of a group stay in the list.
		positions.subList(index, end).clear();
		updatePos(positions);
	}

	/**
	 * Moves a position (a group with all its members) before or after another position.
	 */
	public static <T extends Position<?, ?>> void movePosition(List<T> positions, T position, T target, boolean after) {
		// Nothing happens when the position or target is missing, or when both are the same.
		if (position == target || positions.indexOf(position) < 0 || positions.indexOf(target) < 0) {
			return;
		}
		int index = positions.indexOf(position);
		int end = position.group() ? endOfBlock(positions, index) : endOfParts(positions, index);
		List<T> block = new ArrayList<>(positions.subList(index, end));
		// A move onto a position inside the moved block is ignored.
		if (block.contains(target)) {
			return;
		}
		// The block is removed before the target index is looked up, so the index fits the
		// shortened list.
		positions.subList(index, end).clear();

		int targetIndex = positions.indexOf(target);
		// A group never becomes a member. Other positions join a group by the same rule as
		// insertPosition.
		boolean member = !position.group() && (!target.topLevel() || target.group() && after);
		if (after) {
			targetIndex = member ? endOfParts(positions, targetIndex) : endOfBlock(positions, targetIndex);
		} else if (!member) {
			targetIndex = startOfBlock(positions, targetIndex);
		}
		if (!position.group()) {
			// The position and its parts get the same posInGroup. updatePos then gives the parts
			// the numbers of their article.
			block.forEach(p -> p.posInGroup = member ? 1 : 0);
		}
		positions.addAll(targetIndex, block);
		updatePos(positions);
	}

	// index after the position and its article parts
	private static int endOfParts(List<? extends Position<?, ?>> positions, int index) {
		int end = index + 1;
		// For example, [A, part, part, B] with index 0 gives 3.
		while (end < positions.size() && positions.get(end).type == PositionType.articlePart) {
			end++;
		}
		return end;
	}

	// index after the top level block (a group with its members or a single position with parts)
	private static int endOfBlock(List<? extends Position<?, ?>> positions, int index) {
		int start = startOfBlock(positions, index);
		int end = endOfParts(positions, start);
		if (positions.get(start).group()) {
			// A group's block runs until the next top level position that is not an article part.
			while (end < positions.size() && (!positions.get(end).topLevel() || positions.get(end).type == PositionType.articlePart)) {
				end++;
			}
		}
		return end;
	}

	// index of the top level position (the group header for a member)
	private static int startOfBlock(List<? extends Position<?, ?>> positions, int index) {
		// Stops at index 0 even if that position is a member.
		while (index > 0 && (!positions.get(index).topLevel() || positions.get(index).type == PositionType.articlePart)) {
			index--;
		}
		return index;
	}

	/**
	 * Numbers the positions in list order. Article parts get the numbers of their article, total
	 * modifications keep theirs. Members without a group header before them become top level.
	 */
	public static void updatePos(List<? extends Position<?, ?>> positions) {
		int pos = 0;
		int posInGroup = 0;
		boolean groupOpen = false;
		Position<?, ?> previous = null;
		Integer previousOldPos = null;
		for (Position<?, ?> position : positions) {
			// Total modifications are skipped, and they do not count as the previous position for
			// parts.
			if (position.type != null && position.type.isTotalModification()) {
				continue;
			}
			Integer oldPos = position.pos;
			// A returned article that had the same old number as the position before it stays
			// attached to that position.
			boolean partOfPrevious = position.type == PositionType.articlePart
					|| position.type == PositionType.articleReturned && oldPos != null && oldPos.equals(previousOldPos);
			// A part with no position before it is numbered like a normal position.
			if (partOfPrevious && previous != null) {
				position.pos = previous.pos;
				position.posInGroup = previous.posInGroup;
				continue;
			}
			// A member is only numbered into a group while a group header is open. Otherwise it
			// becomes top level.
			if (!position.topLevel() && groupOpen) {
				position.pos = pos;
				position.posInGroup = ++posInGroup;
			} else {
				// For example, [group, member, member, article] gives 1, 1.1, 1.2, 2.
				position.pos = ++pos;
				position.posInGroup = 0;
				posInGroup = 0;
				groupOpen = position.group();
			}
			previous = position;
			previousOldPos = oldPos;
		}
	}

	@Override
	public CharSequence render() {
		String positionText = getPositionText();
		String s = StringUtils.isEmpty(positionText) ? "" : positionText + " ";
		// Without text, the position type is shown.
		return s + (text != null ? text : Rendering.toString(type));
	}

	/**
	 * The article of a position with the values the positions need for prices, vat and stock.
	 */
	public static class PositionArticle extends Article.ArticleRef {
		public static final PositionArticle $ = Keys.of(PositionArticle.class);

		public ArticleBase articleBase;

		@Decimal(2)
		public BigDecimal price;

		@Decimal(2)
		public BigDecimal purchasePrice;

		public PositionArticle() {
			// for Keys and persistence
		}

		public PositionArticle(Article article) {
			ViewUtils.view(article, this);
		}

		public Article getArticle() {
			return ViewUtils.viewed(this);
		}

		public boolean hasVariations() {
			// An article has variations when its variant is not empty.
			return !StringUtils.isEmpty(variant);
		}

		/**
		 * The price of the article for an order: the purchase price for purchases and bills, the
		 * sales price for other orders, or the base of the tariff of the order with its
		 * percentage. For sales the reduction for the quantity applies. The price is converted
		 * from the currency of the tenant to the one of the order.
		 */
		public BigDecimal getPrice(BigDecimal qty, Order<?, ?> order) {
			boolean purchase = order instanceof Purchase || order instanceof Bill;
			Tariff tariff = order != null ? order.tariff : null;
			BigDecimal basePrice;
			if (tariff != null) {
				// A tariff bases the price on the purchase or the sales price, even for a
				// purchase.
				basePrice = tariff.base == Tariff.TariffBase.purchasePrice ? purchasePrice : price;
				if (basePrice != null && tariff.percent != null) {
					// For example, a tariff of 10 percent raises 50.00 to 55.00.
					basePrice = Calculation.multiply(basePrice, BigDecimal.ONE.add(Calculation.divide100(tariff.percent)));
				}
			} else {
				basePrice = purchase ? purchasePrice : price;
			}
			if (basePrice == null) {
				return null;
			}
			// Quantity reductions only apply to non-purchase orders with a quantity, and only for
			// an article with an id.
			if (!purchase && qty != null && id != null) {
				basePrice = Calculation.applyReduction(basePrice, getReductionPercent(qty, tariff));
			}
			if (order != null && !StringUtils.isEmpty(order.currency)) {
				BigDecimal exchangeRate = ExchangeRate.get(order.currency);
				// A rate of zero or one leaves the price unchanged. Skipping zero avoids dividing
				// by it.
				if (exchangeRate != null && exchangeRate.signum() != 0 && exchangeRate.compareTo(BigDecimal.ONE) != 0) {
					basePrice = Calculation.divide(basePrice, exchangeRate);
				}
			}
			return basePrice;
		}

		/**
		 * The reduction with the highest quantity reached, a reduction for the tariff before one
		 * for all tariffs.
		 */
		private BigDecimal getReductionPercent(BigDecimal qty, Tariff tariff) {
			List<ArticlePriceReduction> reductions = Backend.execute(new ReadCriteriaTransaction<>(ArticlePriceReduction.class, By.field(ArticlePriceReduction.$.article, this)), true);
			ArticlePriceReduction best = null;
			for (ArticlePriceReduction reduction : reductions) {
				// Reductions without fromQty, or with a fromQty above the ordered quantity, do not
				// apply.
				if (reduction.fromQty == null || reduction.fromQty.compareTo(qty) > 0) {
					continue;
				}
				// A reduction for a tariff only applies to orders with that same tariff.
				if (reduction.tariff != null && (tariff == null || !EqualsHelper.equalsById(reduction.tariff, tariff))) {
					continue;
				}
				// The highest fromQty wins. On a tie, the tariff reduction replaces the general
				// one. For example, at qty 15, a general 5% from 10 and a tariff 8% from 10 give
				// 8%, and a reduction from 20 is not reached.
				if (best == null || reduction.fromQty.compareTo(best.fromQty) > 0
						|| reduction.fromQty.compareTo(best.fromQty) == 0 && reduction.tariff != null) {
					best = reduction;
				}
			}
			// Null when no reduction applies.
			return best != null ? best.percent : null;
		}
	}

}
