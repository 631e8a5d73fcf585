/*
 * Builds a table page of summed sales for the period and grouping chosen in an editable filter
 * form, and reloads the table on every change of that form. SaleReportLoader runs one grouped SQL
 * query over sale positions joined to their sales. It then sorts customer and article rows by
 * value and folds daily rows into months. Only the columns of the chosen grouping are shown, and
 * SaleAbcReportPage reuses the loader for its customer and article rankings.
 */
package lish.report;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lish.frontend.order.Calculation;
import lish.model.article.Article;
import lish.model.order.Position;
import lish.model.person.PersonView;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.transaction.Transaction;

/**
 * The sales of a chosen period summed per customer, per article or per month. Sales count by
 * their date unless they are drafts or cancelled; the value is the one of the article positions
 * (returns subtracted) in the currency of the company, including VAT.
 */
public class SaleReportPage extends TablePage<SaleReportPage.SaleReportItem> {

	/**
	 * Shared state: the form edits this object, and getColumns and load read it on every refresh.
	 */
	private final SaleReportFilter filter = new SaleReportFilter();

	@Override
	protected FormContent getOverview() {
		Form<SaleReportFilter> form = new Form<>(Form.EDITABLE, 3);
		form.line(SaleReportFilter.$.from, SaleReportFilter.$.to, SaleReportFilter.$.grouping);
		// Each change of from, to or grouping reloads the table right away.
		form.setChangeListener(f -> refresh());
		form.setObject(filter);
		return form.getContent();
	}

	@Override
	protected Object[] getColumns() {
		// The columns follow the grouping: customers show only the value, articles also show the
		// quantity, and months show the formatted month instead of a date.
		if (filter.grouping == SaleReportGrouping.customer) {
			return new Object[] { SaleReportItem.$.customer, SaleReportItem.$.value };
		} else if (filter.grouping == SaleReportGrouping.article) {
			return new Object[] { SaleReportItem.$.article, SaleReportItem.$.qty, SaleReportItem.$.value };
		} else {
			return new Object[] { SaleReportItem.$.getMonth(), SaleReportItem.$.value };
		}
	}

	@Override
	protected List<SaleReportItem> load() {
		// An incomplete filter gives an empty table and runs no query.
		if (filter.from == null || filter.to == null || filter.grouping == null) {
			return List.of();
		}
		return Backend.execute(new SaleReportLoader(filter.from, filter.to, filter.grouping));
	}

	public enum SaleReportGrouping {
		customer, article, month;
	}

	public static class SaleReportFilter {
		public static final SaleReportFilter $ = Keys.of(SaleReportFilter.class);

		@NotEmpty
		public LocalDate from = LocalDate.now().withDayOfYear(1);

		@NotEmpty
		public LocalDate to = LocalDate.now();

		@NotEmpty
		public SaleReportGrouping grouping = SaleReportGrouping.customer;
	}

	/**
	 * The sum for one customer, one article or one month (date is then the first day of the
	 * month).
	 */
	public static class SaleReportItem {
		public static final SaleReportItem $ = Keys.of(SaleReportItem.class);

		public PersonView customer;

		public Article.ArticleRef article;

		public LocalDate date;

		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal qty;

		@Decimal(2)
		public BigDecimal value;

		@Size(7)
		public String getMonth() {
			// On the key object a method key named month is returned, depending on date, so it can
			// serve as a column; for real items month 3 is written as 03, a dot and the four-digit
			// year.
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "month", $.date);
			}
			return date != null ? String.format("%02d.%d", date.getMonthValue(), date.getYear()) : null;
		}
	}

	/**
	 * The sums of the sales from the date from to the date to (both included), for customers and
	 * articles the largest value first, for months the earliest month first.
	 */
	public static record SaleReportLoader(LocalDate from, LocalDate to, SaleReportGrouping grouping) implements Transaction<List<SaleReportItem>> {

		@Override
		public List<SaleReportItem> execute() {
			String groupColumn;
			Object groupKey;
			// The month grouping groups by the sale date, so the query gives one row per day, and
			// these rows are merged into months further down.
			if (grouping == SaleReportGrouping.customer) {
				groupColumn = "s." + $(Sale.$.customer);
				groupKey = SaleReportItem.$.customer;
			} else if (grouping == SaleReportGrouping.article) {
				groupColumn = "sp." + $(SalePosition.$.article);
				groupKey = SaleReportItem.$.article;
			} else {
				groupColumn = "s." + $(Sale.$.date);
				groupKey = SaleReportItem.$.date;
			}
			// The $ calls give the table and column names, and the result columns are aliased to
			// the SaleReportItem fields so that find can fill them. Both ends of the date range
			// are included, draft and cancelled sales are left out, and only article and
			// returned-article positions are summed.
			String query = "SELECT " + groupColumn + " AS " + $(groupKey) + ", SUM(sp." + $(SalePosition.$.qty) + ") AS " + $(SaleReportItem.$.qty)
					+ ", SUM(sp." + $(SalePosition.$.value) + ") AS " + $(SaleReportItem.$.value)
					+ " FROM " + $(SalePosition.class) + " sp JOIN " + $(Sale.class) + " s ON sp." + $(SalePosition.$.sale) + " = s.id"
					+ " WHERE s." + $(Sale.$.date) + " >= ? AND s." + $(Sale.$.date) + " <= ?"
					+ " AND s." + $(Sale.$.status) + " <> ? AND s." + $(Sale.$.status) + " <> ?"
					+ " AND (sp." + $(SalePosition.$.type) + " = ? OR sp." + $(SalePosition.$.type) + " = ?)"
					+ " GROUP BY " + groupColumn;
			// The six arguments fill the placeholders in the order they appear in the query: from,
			// to, draft, cancelled, article, articleReturned. Integer.MAX_VALUE is passed as the
			// row limit.
			List<SaleReportItem> items = sqlRepository().find(SaleReportItem.class, query, Integer.MAX_VALUE, from, to, Sale.SaleStatus.draft, Sale.SaleStatus.cancelled,
					Position.PositionType.article, Position.PositionType.articleReturned);

			if (grouping == SaleReportGrouping.month) {
				Map<LocalDate, SaleReportItem> months = new LinkedHashMap<>();
				// Sorting by date first makes the LinkedHashMap create the months in order, so the
				// list comes out earliest month first.
				items.sort(Comparator.comparing(item -> item.date));
				for (SaleReportItem item : items) {
					// Every day is keyed by the first day of its month, so days 5 and 20 of the
					// same month with values 100 and 50 end up in one item dated day 1 with 150.
					// Quantities are not carried into the month items, and their qty stays null.
					SaleReportItem month = months.computeIfAbsent(item.date.withDayOfMonth(1), date -> {
						SaleReportItem monthItem = new SaleReportItem();
						monthItem.date = date;
						monthItem.value = BigDecimal.ZERO;
						return monthItem;
					});
					month.value = Calculation.add(month.value, item.value);
				}
				return new ArrayList<>(months.values());
			} else {
				// Largest value first, with null sums last, so values 10, null and 30 are ordered
				// 30, 10, null.
				items.sort(Comparator.comparing((SaleReportItem item) -> item.value, Comparator.nullsLast(Comparator.reverseOrder())));
				return items;
			}
		}
	}
}
