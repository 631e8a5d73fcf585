package lish.frontend;

import java.time.LocalDate;
import java.util.List;

import lish.backend.report.LiquiditySaldoReportLoader;
import lish.backend.report.LiquiditySaldoReportLoader.LiquiditySaldoReportItem;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;

/**
 * Start page dash with the saldo of the liquid accounts per day over the last month.
 */
public class LiquiditySaldoPage extends TablePage<LiquiditySaldoReportItem> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { LiquiditySaldoReportItem.$.date, LiquiditySaldoReportItem.$.saldo };
	}

	@Override
	protected List<LiquiditySaldoReportItem> load() {
		// From the same day one month back to today; minusMonths clamps to the month end, e.g.
		// 2024-03-31 gives 2024-02-29.
		return Backend.execute(new LiquiditySaldoReportLoader(LocalDate.now().minusMonths(1), LocalDate.now()));
	}
}
