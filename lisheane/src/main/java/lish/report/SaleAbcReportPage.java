package lish.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;

import lish.frontend.order.Calculation;
import lish.report.SaleReportPage.SaleReportGrouping;
import lish.report.SaleReportPage.SaleReportItem;
import lish.report.SaleReportPage.SaleReportLoader;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * Customers or articles ranked by their turnover in a chosen period: those making up the first
 * 80 percent of the turnover are class A, the next 15 percent class B, the rest class C.
 */
public class SaleAbcReportPage extends TablePage<SaleAbcReportPage.AbcReportItem> {

	/**
	 * Percent of the total value; B_LIMIT is cumulative (80 plus 15), not the size of class B.
	 */
	public static final BigDecimal A_LIMIT = BigDecimal.valueOf(80);
	public static final BigDecimal B_LIMIT = BigDecimal.valueOf(95);

	private final SaleAbcReportFilter filter = new SaleAbcReportFilter();

	@Override
	protected FormContent getOverview() {
		Form<SaleAbcReportFilter> form = new Form<>(Form.EDITABLE, 3);
		form.line(SaleAbcReportFilter.$.from, SaleAbcReportFilter.$.to, SaleAbcReportFilter.$.subject);
		// Every change to the filter reloads the table.
		form.setChangeListener(f -> refresh());
		form.setObject(filter);
		return form.getContent();
	}

	@Override
	protected Object[] getColumns() {
		// Only articles have a quantity; for customers qty stays null, so the column is left out.
		if (filter.subject == SaleAbcSubject.article) {
			return new Object[] { AbcReportItem.$.rank, AbcReportItem.$.name, AbcReportItem.$.qty, AbcReportItem.$.value, AbcReportItem.$.share, AbcReportItem.$.cumulativeShare, AbcReportItem.$.abc };
		} else {
			return new Object[] { AbcReportItem.$.rank, AbcReportItem.$.name, AbcReportItem.$.value, AbcReportItem.$.share, AbcReportItem.$.cumulativeShare, AbcReportItem.$.abc };
		}
	}

	@Override
	protected List<AbcReportItem> load() {
		// Until all three fields are set, the table stays empty and no query is run.
		if (filter.from == null || filter.to == null || filter.subject == null) {
			return List.of();
		}
		boolean articles = filter.subject == SaleAbcSubject.article;
		List<SaleReportItem> saleReportItems = Backend.execute(new SaleReportLoader(filter.from, filter.to, articles ? SaleReportGrouping.article : SaleReportGrouping.customer));
		List<AbcReportItem> items = saleReportItems.stream().map(saleReportItem -> {
			AbcReportItem item = new AbcReportItem();
			item.name = articles ? Rendering.toString(saleReportItem.article) : Rendering.toString(saleReportItem.customer);
			item.qty = articles ? saleReportItem.qty : null;
			// A sale item with a null sum counts as zero, so sorting and comparing never meet
			// null.
			item.value = saleReportItem.value != null ? saleReportItem.value : BigDecimal.ZERO;
			return item;
		}).toList();
		return classify(items);
	}

	/**
	 * Ranks the items by value, sets their share of the total value (in percent) and their class.
	 * An item is in class A while the items ranked before it make less than 80 percent, in class B
	 * while they make less than 95 percent. Items without a positive value are class C.
	 */
	public static List<AbcReportItem> classify(List<AbcReportItem> items) {
		// Largest value first; the stream sort is stable, so equal values keep the loader's order.
		items = items.stream().sorted((i1, i2) -> i2.value.compareTo(i1.value)).toList();
		// Only positive values make up the total, so items with a zero or negative value don't
		// lower it and the shares of the positive items add up to about 100.
		BigDecimal total = items.stream().map(i -> i.value).filter(v -> v.signum() > 0).reduce(BigDecimal.ZERO, BigDecimal::add);
		BigDecimal cumulative = BigDecimal.ZERO;
		int rank = 1;
		for (AbcReportItem item : items) {
			item.rank = rank++;
			// share of the items ranked before, compared unrounded as value * 100 against limit * total
			BigDecimal before = cumulative.multiply(Calculation.HUNDRED);
			if (item.value.signum() > 0) {
				cumulative = cumulative.add(item.value);
			}
			item.share = share(item.value, total);
			// Includes the item itself; a zero or negative item leaves it unchanged.
			item.cumulativeShare = share(cumulative, total);
			if (item.value.signum() <= 0) {
				item.abc = "C";
			} else if (before.compareTo(A_LIMIT.multiply(total)) < 0) {
				item.abc = "A";
			} else if (before.compareTo(B_LIMIT.multiply(total)) < 0) {
				item.abc = "B";
			} else {
				item.abc = "C";
			}
		}
		return items;
	}

	private static BigDecimal share(BigDecimal value, BigDecimal total) {
		// Without any positive value the total is zero; every share is then 0 rather than a
		// division by zero.
		if (total.signum() == 0) {
			return BigDecimal.ZERO;
		}
		// Rounded half up to one decimal, e.g. 1 of 3 gives 33.3; a negative value gives a
		// negative share.
		return value.multiply(Calculation.HUNDRED).divide(total, 1, RoundingMode.HALF_UP);
	}

	public enum SaleAbcSubject {
		customer, article;
	}

	public static class SaleAbcReportFilter {
		public static final SaleAbcReportFilter $ = Keys.of(SaleAbcReportFilter.class);

		@NotEmpty
		public LocalDate from = LocalDate.now().withDayOfYear(1);

		@NotEmpty
		public LocalDate to = LocalDate.now();

		@NotEmpty
		public SaleAbcSubject subject = SaleAbcSubject.customer;
	}

	/**
	 * A customer or article with its value, its share of the total value and its class.
	 */
	public static class AbcReportItem {
		public static final AbcReportItem $ = Keys.of(AbcReportItem.class);

		public Integer rank;

		@Size(255)
		public String name;

		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal qty;

		@Decimal(2)
		public BigDecimal value;

		@Decimal(1)
		public BigDecimal share;

		@Decimal(1)
		public BigDecimal cumulativeShare;

		@Size(1)
		public String abc;
	}
}
