/*
 * Holds what every order position shares: an id, a quantity with up to three decimals, an edit
 * timestamp, and transient values for delivered, invoiced and selected quantity and for serial
 * numbers. Self-typed generics tie a position class P to its order class O, and getParent hands
 * the order to the framework as the Dependable parent. Subclasses supply the keys, order access
 * and article. The serial number helpers resize a list to the quantity and validate its entries.
 */
package lish.model.order;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lish.model.admin.Settings;
import lish.model.article.ArticleBase;
import lish.model.sale.Sale;

import org.jetbrains.annotations.Nullable;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.Dependable;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public abstract class PositionBase<P extends PositionBase<P, O>, O extends OrderBase<O, P>> implements Dependable<O> {

	public Long id;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty;

	@TechnicalField(TechnicalField.TechnicalFieldType.EDIT_DATE)
	@Size(8)
	public LocalDateTime lastUpdate;

	// calculated fields
	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyDelivered;

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyInvoiced;
	
	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal selectedQty;

	@Visible("serialNumbersVisible")
	public transient List<String> serialNumbers;

	public transient List<String> availableSerialNumbers;
	
	public abstract P getKeys();

	public abstract P getPosition();

	public abstract O getOrder();

	public abstract void setOrder(O order);

	public abstract Position.PositionArticle getArticle();

	// Implementation of Dependable
	@Override
	public O getParent() {
		return getOrder();
	}

	/**
	 * An article is required when the settings ask for it, with one exception: a Sale with
	 * saleType project that has exactly one position may leave that position without an article.
	 */
	public boolean articleNotEmpty() {
		boolean startingProject = getOrder() instanceof Sale sale && (sale.saleType == lish.model.sale.Sale.SaleType.project && getOrder().positions.size() == 1);
		return Settings.get().salePositionArticleNotEmpty && !startingProject;
	}

	/**
	 * Hidden in this base class, so updateSerialNumberList(qty) below stores an empty list unless
	 * a subclass returns true.
	 */
	public boolean serialNumbersVisible() {
		return false;
	}

	/**
	 * Null when the position has no article.
	 */
	public @Nullable ArticleBase.SerialNumberHandling getSerialNumberHandling() {
		Position.PositionArticle article = getArticle();
		return article != null ? article.articleBase.getSerialNumberHandling() : null;
	}

	public List<String> updateSerialNumberList(BigDecimal qty) {
		serialNumbers = this.serialNumbersVisible() ? updateSerialNumberList(qty, this.serialNumbers) : List.of();
		return serialNumbers;
	}

	/**
	 * The quantity is truncated to an int, so 2.7 needs two serial numbers; null, invalid or below
	 * one yields an empty immutable list. A longer list is cut with subList, a view of the given
	 * list. A shorter one is copied and padded with empty strings, e.g. qty 3 and ["A"] give ["A",
	 * "", ""]. A list of matching length is returned as is.
	 */
	public static List<String> updateSerialNumberList(BigDecimal qty, List<String> serialNumbers) {
		if (qty != null && !InvalidValues.isInvalid(qty) && qty.intValue() >= 1) {
			int qtyInteger = qty.intValue();
			if (serialNumbers == null) {
				serialNumbers = new ArrayList<>();
			}
			if (serialNumbers.size() > qtyInteger) {
				return serialNumbers.subList(0, qtyInteger);
			} else {
				// the given list may be immutable (e.g. List.of())
				if (serialNumbers.size() < qtyInteger) {
					serialNumbers = new ArrayList<>(serialNumbers);
				}
				while (serialNumbers.size() < qtyInteger) {
					serialNumbers.add("");
				}
			}
			return serialNumbers;
		} else {
			return List.of();
		}
	}

	/**
	 * Each entry gets at most one message, attached to the indexed element of the property named
	 * by key. Checks run in this order: empty; not in the available list (skipped when that list
	 * is null); equal to an earlier entry. So ["A", "A"] flags only index 1.
	 */
	public static void validateSerialNumbers(List<ValidationMessage> messages, List<String> key, List<String> serialNumbers, List<String> availableSerialNumbers) {
		if (serialNumbers != null) {
			// iterate over serial numbers
			snLoop: for (int i = 0; i < serialNumbers.size(); i++) {
				String sn = serialNumbers.get(i);
				if (StringUtils.isEmpty(sn)) {
					String message = Resources.getString("EmptyValidator.messageNoCaption");
					messages.add(new ValidationMessage(new ChainedProperty(Keys.getProperty(key), new Validator.IndexProperty(i)), message));
					continue snLoop;
				} else {
					if (availableSerialNumbers != null && !availableSerialNumbers.contains(sn)) {
						String message = "Seriennummer nicht an Lager";
						messages.add(new ValidationMessage(new ChainedProperty(Keys.getProperty(key), new Validator.IndexProperty(i)), message));
						continue snLoop;
					}
					// check if already used before: compare with previous serial numbers
					for (int j = 0; j < i; j++) {
						if (StringUtils.equals(serialNumbers.get(j), sn)) {
							String message = "Doppelte Seriennummer";
							messages.add(new ValidationMessage(new ChainedProperty(Keys.getProperty(key), new Validator.IndexProperty(i)), message));
							continue snLoop;
						}
					}
				}
			}
		}
	}
}
