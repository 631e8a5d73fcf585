/*
 * Records one order e-mail: recipient, subject, the order it refers to by type and id, the order
 * value at two decimals, and an attachment count that may be zero.
 */
package lish.model.order;

import java.math.BigDecimal;

import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public class Email extends DboBase {
	public static final Email $ = Keys.of(Email.class);
	
	public Integer id;
	@NotEmpty
	@Size(255)
	public String recipient;
	@NotEmpty
	@Size(255)
	public String subject;
	@NotEmpty
	public OrderView.OrderType orderType;
	@NotEmpty
	public Integer orderId;
	
	@Decimal(2)
	public BigDecimal value;
	
	@NotEmpty(zeroAllowed = true)
	public Integer attachments;
}
