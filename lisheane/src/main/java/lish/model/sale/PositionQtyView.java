package lish.model.sale;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;

/**
 * Delivered and invoiced quantity of a sale position, see SalePositionProgressLoader.
 */
public class PositionQtyView {

	public static final PositionQtyView $ = Keys.of(PositionQtyView.class);

	public Long positionId;

	/**
	 * Quantities keep up to three decimals; whole numbers need no decimals shown.
	 */
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qtyInvoiced;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qtyDelivered;
}
