package lish.model.finance;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;

/**
 * The amounts of a booking in the currencies of its accounts, needed when one of them is not kept
 * in the currency of the tenant. Stored with its booking.
 */
public class AccountTrxCcy {

	public static final AccountTrxCcy $ = Keys.of(AccountTrxCcy.class);

	/**
	 * Only for accounts kept in another currency; AccountTrx.amount stays in the currency of the
	 * tenant.
	 */
	@Decimal(2)
	public BigDecimal amountSollAccountCcy;

	@Decimal(2)
	public BigDecimal amountHabenAccountCcy;
}
