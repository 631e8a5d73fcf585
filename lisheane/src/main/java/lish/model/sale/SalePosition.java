/*
 * Models one sale row linked to its Sale, with the done quantity, a stored final value and
 * transient return input. updateValue fills the stored value from the display value, the reduction
 * factor, the exchange rate and VAT. validate requires quantity and price on some article rows and
 * checks serial numbers. getReturnValue gives the negative value of a return entered on the row.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.order.Calculation;
import lish.model.article.ArticleBase;
import lish.model.common.ExchangeRate;
import lish.model.order.Position;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;

public class SalePosition extends Position<SalePosition, Sale> implements Validation {

	public static final SalePosition $ = Keys.of(SalePosition.class);

	@NotEmpty
	public Sale sale;

	public Boolean optional = false;

	@Comment("Je nach Typ des Artikels könnte das eine Charge, ein Verleih(Rent), ein Service oder etwas anderes sein. "
			+ "Bei returnedArticle Position ist es der Verweis auf die Position die returniert wurde")
	public Long specificId;
	
	@Decimal(value = 3, minDecimals = 0)
	@Comment("Kann die ausgelieferte Menge sein oder die erledigte Menge (bei Service)")
	public BigDecimal qtyDone;
	
	@Decimal(2)
	@Comment("Der fertig berechnete Wert dieser Position. Ist immer in Basiswährung nicht wie die anderen Werte, die in Währung des Verkaufs " +
			 "angegeben sind. Auch Total-Rabatte sind hier eingerechnet!")
	public BigDecimal value;
	
	public transient List<DeliveryPosition> deliveryPositions;
	
	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyReturn;
	@Visible("hasQtyReturn")
	@Decimal(2)
	public transient BigDecimal priceReturn;
	
	@Override
	public SalePosition getKeys() {
		return $;
	}

	@Override
	public SalePosition getPosition() {
		// On the key object this returns a method key, otherwise the row itself.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		} else {
			return this;
		}
	}

	@Override
	public Sale getOrder() {
		return sale;
	}

	@Override
	public void setOrder(Sale sale) {
		this.sale = sale;
	}

	public transient @Visible("hasQtyReturn") @Size(255) String retour = "Retour";
	
	@Visible("hasQtyReturn")
	@Decimal(2)
	public BigDecimal getReturnValue() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "returnValue", qtyReturn, priceReturn);
		} else {
			if (hasQtyReturn() && priceReturn != null) {
				// For example qtyReturn 2 and priceReturn 5.00 give -10.00; without a return
				// quantity or price the result is zero.
				return Calculation.multiply(qtyReturn, priceReturn).negate();
			} else {
				return BigDecimal.ZERO;
			}
		}
	}
	
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		messages.addAll(super.validate());
		// An article row of an invoiced sale needs quantity and price (zero is allowed), the invoice row's value is calculated from them.
		if (type == PositionType.article && sale != null && sale.paymentType != null) {
			if (qty == null) {
				messages.add(Validation.createEmptyValidationMessage($.qty));
			}
			if (price == null) {
				messages.add(Validation.createEmptyValidationMessage($.getDisplayPrice()));
			}
		}
		
		// Serial numbers are checked on every row, whatever its type.
		validateSerialNumbers(messages, $.serialNumbers, serialNumbers, availableSerialNumbers);
		
		return messages;
	}
	
	@Override
	public boolean serialNumbersVisible() {
		ArticleBase.SerialNumberHandling serialNumberHandling = getSerialNumberHandling();
		// Serial numbers are shown only when a quantity is entered and the article uses a serial
		// number handling other than none.
		return !EmptyObjects.isEmpty(qty) && serialNumberHandling != null && serialNumberHandling != ArticleBase.SerialNumberHandling.none;
	}
	
	public boolean hasQtyReturn() {
		return !EmptyObjects.isEmpty(qtyReturn);
	}

	public void updateValue(BigDecimal reductionFactor) {
		// The display value is scaled by the reduction factor and then by the exchange rate of the
		// sale currency. For example 100 with factor 0.9 and rate 1.1 gives 99. When pricesInclVat
		// is not TRUE (null counts as false), the VAT percent of the row is then added.
		value = Calculation.multiply(getDisplayValue(), reductionFactor);
		BigDecimal exchangeRate = ExchangeRate.get(getOrder().currency);
		value = Calculation.multiply(value, exchangeRate);
		if (!Boolean.TRUE.equals(getOrder().pricesInclVat)) {
			value = Calculation.calcPriceIncl(value, getVatPercent());
		}
	}
	
}
