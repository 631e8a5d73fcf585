package lish.backend.report;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.backend.finance.AccountSaldoTransaction;
import lish.model.finance.Account;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.transaction.Transaction;

/**
 * The saldo of all liquid accounts (the accounts of the liquid group) at the end of each day from
 * the date from to the date to, both included.
 */
public class LiquiditySaldoReportLoader implements Transaction<List<LiquiditySaldoReportLoader.LiquiditySaldoReportItem>> {
	private static final long serialVersionUID = 1L;

	private final LocalDate from;
	private final LocalDate to;

	public LiquiditySaldoReportLoader(LocalDate from, LocalDate to) {
		this.from = Objects.requireNonNull(from);
		this.to = Objects.requireNonNull(to);
	}

	@Override
	public List<LiquiditySaldoReportItem> execute() {
		// Without a liquid group every day gets a saldo of zero.
		Account liquidGroup = Account.get().liquidGroup;
		List<LiquiditySaldoReportItem> items = new ArrayList<>();
		// One item per day, both ends included: the 1st to the 3rd gives three items, and from
		// after to gives an empty list.
		for (LocalDate date = from; !date.isAfter(to); date = date.plusDays(1)) {
			LiquiditySaldoReportItem item = new LiquiditySaldoReportItem();
			item.date = date;
			// counted from the start of the business year of the day, as its opening bookings
			// carry the earlier ones
			item.saldo = liquidGroup != null ? AccountSaldoTransaction.saldo(liquidGroup, AccountSaldoTransaction.periodStart(date), date, true) : BigDecimal.ZERO;
			items.add(item);
		}
		return items;
	}

	public static class LiquiditySaldoReportItem {
		public static final LiquiditySaldoReportItem $ = Keys.of(LiquiditySaldoReportItem.class);

		public LocalDate date;

		@Decimal(2)
		public BigDecimal saldo;
	}
}
