package lish.model.stock;

import java.util.List;

import lish.model.common.Dbo;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.SelfReferenceAllowed;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;

/**
 * A stock or a place within a stock where articles are kept. Not a code: the reference to its
 * own class would not survive the code cache.
 */
public class Stock extends Dbo {

	public static final Stock $ = Keys.of(Stock.class);

	public Integer id;

	@NotEmpty
	@Size(60)
	public String name;

	@NotEmpty
	public StockType type = StockType.stock;

	@Comment("Das Lager, zu dem dieser Platz gehört. Leer bei einem Lager selbst")
	public StockRef stock;

	public enum StockType {
		stock, intake, external;
	}

	/**
	 * True when at least one active stock exists, i.e. quantities are managed.
	 */
	public static boolean stocksAvailable() {
		// Only active entries of type stock count; intake and external places do not.
		return Backend.count(Stock.class, activesOfType(StockType.stock)) > 0;
	}

	/**
	 * True when there is a choice of stocks, e.g. from which stock to deliver.
	 */
	public static boolean moreThanOneAvailable() {
		// Same criteria as stocksAvailable, but needs at least two matches.
		return Backend.count(Stock.class, activesOfType(StockType.stock)) > 1;
	}

	/**
	 * With no type given, every active entry matches. Several types are or-combined, e.g. (stock,
	 * intake) gives active and (type = stock or type = intake).
	 */
	private static Criteria activesOfType(StockType... types) {
		Criteria criteria = $.active();
		if (types.length > 0) {
			Criteria typeCriteria = By.field($.type, types[0]);
			for (int i = 1; i < types.length; i++) {
				typeCriteria = typeCriteria.or(By.field($.type, types[i]));
			}
			criteria = criteria.and(typeCriteria);
		}
		return criteria;
	}

	/**
	 * The stock field refers to the view's own class, so the self reference has to be allowed
	 * explicitly.
	 */
	@SelfReferenceAllowed
	public static class StockRef implements View<Stock>, Rendering {

		public static final StockRef $ = Keys.of(StockRef.class);

		public Integer id;

		public String name;

		public StockType type;

		/**
		 * The parent stock of a place. getStock and StockQtySelection follow only this one level.
		 */
		public StockRef stock;

		public static StockRef of(Stock stock) {
			return ViewUtils.view(stock, new StockRef());
		}

		/**
		 * Active stocks of the given types (of all types if none is given), sorted by name.
		 */
		public static List<StockRef> getActives(StockType... types) {
			// Sorted by name. Without arguments, all active entries of any type are returned.
			return Backend.find(StockRef.class, activesOfType(types).order(Stock.$.name));
		}

		/**
		 * The stock this place belongs to; null for a stock that is no place of another one.
		 */
		public StockRef getStock() {
			return stock;
		}

		@Override
		public String render() {
			return name;
		}
	}
}
