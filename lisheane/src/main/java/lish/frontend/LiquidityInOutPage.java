package lish.frontend;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.transaction.Transaction;

/**
 * Start page dash with the money that came into and went out of the liquid accounts per month,
 * for the last twelve months, the current one first. Transfers between liquid accounts and
 * opening and closing bookings are not counted.
 */
public class LiquidityInOutPage extends TablePage<LiquidityInOutPage.LiquidityInOutItem> {

	public static final int MONTHS = 12;

	@Override
	protected Object[] getColumns() {
		return new Object[] { LiquidityInOutItem.$.period, LiquidityInOutItem.$.moneyIn, LiquidityInOutItem.$.moneyOut, LiquidityInOutItem.$.difference };
	}

	@Override
	protected List<LiquidityInOutItem> load() {
		return Backend.execute(new LiquidityInOutLoader(YearMonth.now(), MONTHS));
	}

	public static class LiquidityInOutItem {
		public static final LiquidityInOutItem $ = Keys.of(LiquidityInOutItem.class);

		@Size(7)
		public String period;

		@Decimal(2)
		public BigDecimal moneyIn;

		@Decimal(2)
		public BigDecimal moneyOut;

		@Decimal(2)
		public BigDecimal difference;
	}

	/**
	 * In and out of the liquid accounts for the given number of months up to the month last, the
	 * latest month first.
	 */
	public static record LiquidityInOutLoader(YearMonth last, int months) implements Transaction<List<LiquidityInOutItem>> {

		@Override
		public List<LiquidityInOutItem> execute() {
			Account liquidGroup = Account.get().liquidGroup;
			List<LiquidityInOutItem> items = new ArrayList<>();
			for (int i = 0; i < months; i++) {
				// i = 0 is last itself. E.g. last 2024-03 and months 12 give 03.2024 down to
				// 04.2023.
				YearMonth month = last.minusMonths(i);
				LiquidityInOutItem item = new LiquidityInOutItem();
				// Two-digit month, then four-digit year, e.g. 03.2024: 7 characters, matching
				// @Size(7).
				item.period = String.format("%02d.%d", month.getMonthValue(), month.getYear());
				// Without a liquid group every month shows zero in, zero out and zero difference.
				if (liquidGroup != null) {
					Account.AccountRange range = Account.getRange(liquidGroup.number);
					// In counts bookings with the liquid account as sollAccount; out counts those
					// with it as habenAccount.
					item.moneyIn = sum($(AccountTrx.$.sollAccount), $(AccountTrx.$.habenAccount), range, month.atDay(1), month.atEndOfMonth());
					item.moneyOut = sum($(AccountTrx.$.habenAccount), $(AccountTrx.$.sollAccount), range, month.atDay(1), month.atEndOfMonth());
				} else {
					item.moneyIn = item.moneyOut = BigDecimal.ZERO;
				}
				item.difference = item.moneyIn.subtract(item.moneyOut);
				items.add(item);
			}
			return items;
		}

		/**
		 * The amounts of the bookings in the period with a liquid account on the side liquidSide and
		 * an account that is not liquid on the side otherSide.
		 */
		private BigDecimal sum(String liquidSide, String otherSide, Account.AccountRange range, LocalDate from, LocalDate to) {
			// Liquid accounts have numbers in [start, endExclusive). The subquery is used with IN
			// for the liquid side and with NOT IN for the other side, so bookings between two
			// liquid accounts are left out.
			String liquidAccounts = " IN (SELECT id FROM " + $(Account.class) + " WHERE " + $(Account.$.number) + " >= ? AND " + $(Account.$.number) + " < ?)";
			String query = "SELECT SUM(" + $(AccountTrx.$.amount) + ") FROM " + $(AccountTrx.class)
					+ " WHERE " + liquidSide + liquidAccounts + " AND " + otherSide + " NOT" + liquidAccounts
					+ " AND " + $(AccountTrx.$.date) + " >= ? AND " + $(AccountTrx.$.date) + " <= ?"
					+ " AND " + $(AccountTrx.$.type) + " <> ? AND " + $(AccountTrx.$.type) + " <> ?";
			// Order follows the placeholders: range twice (IN, then NOT IN), then the dates (both
			// inclusive), then the two excluded types.
			Serializable[] parameters = { range.start(), range.endExclusive(), range.start(), range.endExclusive(), from, to,
					AccountTrx.AccountTrxType.opening, AccountTrx.AccountTrxType.closing };
			// repository() must be a LisheaneRepository, or the cast throws ClassCastException.
			return ((LisheaneRepository) repository()).sum(query, parameters);
		}
	}
}
